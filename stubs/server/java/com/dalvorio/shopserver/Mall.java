// Stand-in for the shop's backend server: the mall (goods, favourites, cart, orders, after-sale, messages,
// product reviews), delivery addresses and regions.
package com.dalvorio.shopserver;

import com.dalvorio.shopserver.Model.*;

import java.math.BigDecimal;
import java.util.*;

import static com.dalvorio.shopserver.Model.ZERO;
import static com.dalvorio.shopserver.ShopServer.*;

class Mall {
    final ShopServer s;
    final Map<String, Cat> parent = new HashMap<>();

    Mall(ShopServer s) {
        this.s = s;
        for (Cat c : s.seed.mallClasses) for (Cat d : c.children) { parent.put(d.id, c); for (Cat e : d.children) parent.put(e.id, d); }
        store();
        cart();
        orders();
        reviews();
        addresses();
    }

    static Goods goods(ShopServer s, int id) {
        for (Goods g : s.seed.goods) if (g.id == id) return g;
        throw fail("商品不存在");
    }

    Goods goods(Req q, String k) { return goods(s, q.i(k, -1)); }

    static List<String> values(String attr) {
        List<String> l = new ArrayList<>();
        for (String v : attr.split("[,，;；|/\\s]+")) if (!v.isEmpty()) l.add(v);
        return l;
    }

    /** The spec matching the sent attrs (values in any order and separator); none sent means the first spec. */
    static Sku sku(Goods g, String attrs) {
        if (attrs.isEmpty() || g.skuAttrs.size() == 1) return g.skuAttrs.get(0);
        Set<String> want = new HashSet<>(values(attrs));
        for (Sku k : g.skuAttrs) if (new HashSet<>(values(k.attr)).equals(want)) return k;
        throw fail("请选择商品规格");
    }

    static BigDecimal price(Goods g, Sku k) { return g.area == 2 ? k.giftPrice : k.sellPrice; }

    boolean inClass(Goods g, String id) {
        for (String c = g.cls; c != null; c = parent.containsKey(c) ? parent.get(c).id : null) if (c.equals(id)) return true;
        return false;
    }

    List<Review> reviews(Goods g, int filter) {
        List<Review> l = new ArrayList<>();
        for (Review r : s.seed.goodsReviews)
            if (r.goodsId == g.id && (filter != 2 || !r.imgs.isEmpty()) && (filter != 3 || r.score < 3)) l.add(r);
        if (filter == 4) l.sort((a, b) -> b.time.compareTo(a.time));
        return l;
    }

    String rate(Goods g) {
        List<Review> l = reviews(g, 1);
        int good = 0;
        for (Review r : l) if (r.score >= 4) good++;
        return String.valueOf(l.isEmpty() ? 100 : good * 100 / l.size());
    }

    Map<String, Object> review(Review r) {
        return o("face", s.url(r.face), "nick", r.name, "time", r.time, "imgs", s.urls(r.imgs), "score", r.score,
                "content", r.content, "dataID", String.valueOf(r.id), "sku", r.sku);
    }

    Map<String, Object> item(Goods g) {
        Sku k = g.skuAttrs.get(0);
        return o("icon", s.url(g.icon), "name", g.name, "num", reviews(g, 1).size(), "price", price(g, k), "sku", values(k.attr),
                "gift", k.sendGift.toPlainString(), "area", g.area, "goodsId", g.id, "rate", rate(g));
    }

    void store() {
        s.on("mall/getHomeInfo", q -> {
            List<Object> banners = new ArrayList<>(), tops = new ArrayList<>();
            for (Banner b : s.seed.mallBanners)
                banners.add(o("businessId", b.businessId, "img", s.url(b.img), "title", b.title, "url", b.url, "location", b.location, "type", b.type, "goodsId", b.goodsId));
            for (Cat c : s.seed.mallClasses) tops.add(o("icon", s.url(c.icon), "id", c.id, "name", c.name));
            return o("banners", banners, "topClass", tops);
        });
        s.on("mall/getActivity", q -> {
            for (Activity a : s.seed.activities) if (a.area == q.i("area", 1)) {
                List<Object> l = new ArrayList<>();
                for (int id : a.goods) {
                    Goods g = goods(s, id);
                    l.add(o("icon", s.url(g.icon), "goodId", String.valueOf(g.id), "name", g.name, "price", price(g, g.skuAttrs.get(0)), "sku", g.skuAttrs.get(0).attr));
                }
                return o("img", s.url(a.img), "goods", l);
            }
            return o("goods", new ArrayList<>());
        });
        s.on("mall/getGoods", q -> {
            List<Goods> l = new ArrayList<>();
            for (Goods g : s.seed.goods) if (g.area == q.i("area", 1)) l.add(g);
            l.sort((a, b) -> b.sales - a.sales);
            List<Object> out = new ArrayList<>();
            for (Goods g : page(l, q))
                out.add(o("goodsId", String.valueOf(g.id), "name", g.name, "num", g.sales, "price", price(g, g.skuAttrs.get(0)), "sku", g.skuAttrs.get(0).attr, "image", s.url(g.icon)));
            return out;
        });
        s.on("mall/getSettings", q -> s.seed.settings.serviceNumber);
        s.on("goods/getGoodsClass", q -> {
            for (Cat c : s.seed.mallClasses) if (c.id.equals(q.s("classId"))) {
                List<Object> l = new ArrayList<>();
                for (Cat d : c.children) {
                    List<Object> thirs = new ArrayList<>();
                    for (Cat e : d.children) thirs.add(o("icon", s.url(e.icon), "id", e.id, "name", e.name));
                    l.add(o("classId", d.id, "name", d.name, "thirs", thirs));
                }
                return l;
            }
            throw fail("分类不存在");
        });
        s.on("goods/searchGoods", q -> {
            List<Goods> l = new ArrayList<>();
            for (Goods g : s.seed.goods)
                if ((q.s("area").isEmpty() || g.area == q.i("area", 0)) && (g.name.contains(q.s("name")) || g.title.contains(q.s("name")))
                        && (q.s("classId").isEmpty() || inClass(g, q.s("classId"))) && (q.s("twoClassId").isEmpty() || inClass(g, q.s("twoClassId")))
                        && (q.s("thirClassId").isEmpty() || inClass(g, q.s("thirClassId")))) l.add(g);
            int ps = q.i("priceSort", 0), ss = q.i("sellSort", 0), sort = q.i("sort", 1);
            if (ps > 0) l.sort((a, b) -> (ps == 1 ? 1 : -1) * price(a, a.skuAttrs.get(0)).compareTo(price(b, b.skuAttrs.get(0))));
            else if (ss > 0) l.sort((a, b) -> (ss == 1 ? 1 : -1) * (a.sales - b.sales));
            else if (sort == 2) l.sort((a, b) -> b.id - a.id);
            else if (sort == 3) l.sort((a, b) -> reviews(b, 1).size() - reviews(a, 1).size());
            else l.sort((a, b) -> (b.sales + reviews(b, 1).size()) - (a.sales + reviews(a, 1).size()));
            List<Object> out = new ArrayList<>();
            for (Goods g : page(l, q)) out.add(item(g));
            return out;
        });
        s.on("goods/getDetails", q -> {
            Goods g = goods(q, "goodsId");
            User u = s.userOrNull(q);
            Sku k = g.skuAttrs.get(0);
            List<Object> assess = new ArrayList<>(), skuAttrs = new ArrayList<>();
            List<Review> rs = reviews(g, 4);
            for (Review r : rs.subList(0, Math.min(2, rs.size()))) assess.add(review(r));
            int stock = 0;
            for (Sku x : g.skuAttrs) {
                stock += x.stock;
                skuAttrs.add(o("attr", x.attr, "giftPrice", x.giftPrice, "sellPrice", x.sellPrice, "sendGift", x.sendGift, "stock", String.valueOf(x.stock)));
            }
            return o("area", String.valueOf(g.area), "assess", assess, "attr", k.attr, "barCode", g.barCode, "descImgs", s.urls(g.descImgs),
                    "imgs", s.urls(g.imgs), "marketPrice", g.marketPrice, "name", g.name, "rate", rate(g), "mark", u != null && u.favs.contains(g.id),
                    "sellPrice", price(g, k), "sendGift", k.sendGift, "skuAttrs", skuAttrs, "skus", g.skus, "stock", String.valueOf(stock),
                    "title", g.title, "total", rs.size());
        });
        s.on("goods/collection/add", q -> { s.user(q).favs.add(goods(q, "dataId").id); return null; });
        s.on("goods/collection/delete", q -> { s.user(q).favs.remove(goods(q, "dataId").id); return null; });
        s.on("goods/collection/list", q -> {
            List<Integer> ids = new ArrayList<>(s.user(q).favs);
            Collections.reverse(ids);
            List<Object> out = new ArrayList<>();
            for (int id : page(ids, q)) out.add(item(goods(s, id)));
            return out;
        });
    }

    // ---------------- cart ----------------

    CartLine line(User u, String id) {
        for (CartLine c : u.cart) if (String.valueOf(c.id).equals(id.trim())) return c;
        throw fail("购物车商品不存在");
    }

    List<CartLine> lines(User u, Req q) {
        List<CartLine> l = new ArrayList<>();
        for (String id : q.need("cartIds", "请选择商品").split(",")) if (!id.trim().isEmpty()) l.add(line(u, id));
        return l;
    }

    CartLine add(User u, Req q, boolean buyNow) {
        Goods g = goods(q, "goodsId");
        Sku k = sku(g, q.s("attrs"));
        int num = q.i("num", 1);
        if (num < 1) throw fail("数量不正确");
        CartLine c = null;
        for (CartLine x : u.cart) if (!buyNow && !x.buyNow && x.goodsId == g.id && x.sku == k) c = x;
        if (c == null) {
            c = new CartLine();
            c.id = s.next(); c.goodsId = g.id; c.sku = k; c.buyNow = buyNow;
        }
        if (c.num + num > k.stock) throw fail("库存不足");
        if (c.num == 0) u.cart.add(0, c);
        c.num += num;
        return c;
    }

    void cart() {
        s.on("cart/addCart", q -> { add(s.user(q), q, false); return null; });
        s.on("cart/buyNow", q -> String.valueOf(add(s.user(q), q, true).id));
        s.on("cart/searchCart", q -> {
            List<Object> l = new ArrayList<>();
            if (q.token.isEmpty()) return l;
            for (CartLine c : s.user(q).cart) {
                Goods g = goods(s, c.goodsId);
                if (!c.buyNow && g.area == q.i("area", 1))
                    l.add(o("cartId", String.valueOf(c.id), "name", g.name, "num", c.num, "price", price(g, c.sku), "area", g.area,
                            "skuAttr", values(c.sku.attr), "icon", s.url(g.icon), "goodsId", String.valueOf(g.id)));
            }
            return l;
        });
        s.on("cart/updateCartNum", q -> {
            CartLine c = line(s.user(q), q.s("cartId"));
            int num = q.i("num", 0);
            if (num < 1 || num > 99) throw fail("数量不正确");
            if (num > c.sku.stock) throw fail("库存不足");
            c.num = num;
            return null;
        });
        s.on("cart/delCart", q -> { User u = s.user(q); u.cart.removeAll(lines(u, q)); return null; });
        s.on("cart/cartSettle", q -> {
            User u = s.user(q);
            List<Object> goods = new ArrayList<>();
            BigDecimal total = ZERO;
            for (CartLine c : lines(u, q)) {
                Goods g = goods(s, c.goodsId);
                goods.add(o("icon", s.url(g.icon), "name", g.name, "num", c.num, "price", price(g, c.sku), "attrs", values(c.sku.attr)));
                total = total.add(price(g, c.sku).multiply(BigDecimal.valueOf(c.num)));
            }
            Address a = null;
            for (Address x : u.addrs) if (x.def) a = x;
            return o("total", total, "goods", goods, "expressCharge", q.i("area", 1) == 2 ? s.seed.settings.giftPostage : ZERO,
                    "address", a == null ? null : o("dataId", String.valueOf(a.id), "receiver", a.receiver, "phone", a.phone, "address", a.address, "area", a.area));
        });
    }

    // ---------------- orders ----------------

    Order order(User u, Req q) {
        Order o = s.orders.get(q.i("dataId", -1));
        if (o == null || o.userId != u.id) throw fail("订单不存在");
        return o;
    }

    static boolean needAssess(Order o) {
        if (o.status != 4) return false;
        for (Line l : o.lines) if (l.reviewId == 0) return true;
        return false;
    }

    static int count(Order o) {
        int n = 0;
        for (Line l : o.lines) n += l.num;
        return n;
    }

    List<Object> goodsOf(Order o, boolean gift) {
        List<Object> out = new ArrayList<>();
        for (Line l : o.lines)
            out.add(o("icon", s.url(l.icon), "name", l.name, "num", l.num, "price", l.price, "attrs", values(l.attr), "sendGift", gift ? l.sendGift : null));
        return out;
    }

    void orders() {
        s.on("order/createOrder", q -> {
            User u = s.user(q);
            Address a = null;
            for (Address x : u.addrs) if (String.valueOf(x.id).equals(q.s("addressId"))) a = x;
            if (a == null) throw fail("请选择收货地址");
            List<CartLine> cl = lines(u, q);
            int area = goods(s, cl.get(0).goodsId).area;
            for (CartLine c : cl) {
                if (goods(s, c.goodsId).area != area) throw fail("商品不能一起结算");
                if (c.num > c.sku.stock) throw fail("库存不足");
            }
            Order o = new Order();
            o.id = s.next(); o.userId = u.id; o.area = area; o.status = 1; o.time = now();
            o.orderNo = "FS" + o.time.replaceAll("\\D", "") + o.id;
            o.receiver = a.receiver; o.phone = a.phone; o.address = a.area + " " + a.address;
            o.express = area == 2 ? s.seed.settings.giftPostage : ZERO;
            o.amount = o.express; o.sendGift = ZERO;
            for (CartLine c : cl) {
                Goods g = goods(s, c.goodsId);
                Line l = new Line();
                l.id = s.next(); l.goodsId = g.id; l.num = c.num; l.name = g.name; l.icon = g.icon; l.attr = c.sku.attr;
                l.price = price(g, c.sku); l.sendGift = area == 1 ? c.sku.sendGift : ZERO;
                o.lines.add(l);
                o.amount = o.amount.add(l.price.multiply(BigDecimal.valueOf(l.num)));
                o.sendGift = o.sendGift.add(l.sendGift.multiply(BigDecimal.valueOf(l.num)));
                c.sku.stock -= c.num;
            }
            u.cart.removeAll(cl);
            s.orders.put(o.id, o);
            return o("orderId", String.valueOf(o.id), "amount", o.amount);
        });
        s.on("pay/orderPay", q -> {
            User u = s.user(q);
            Order o = s.orders.get(q.i("orderId", -1));
            if (o == null || o.userId != u.id) throw fail("订单不存在");
            if (o.status != 1) throw fail("订单状态已改变");
            int way = q.i("payWay", 0);
            if (o.area == 2 ? way != 5 : way != 1 && way != 2 && way != 3) throw fail("不支持该支付方式");
            if (way == 3) return o("alipay", s.alipay("商城订单" + o.orderNo, o.amount));
            s.charge(u, way, q.s("payPwd"), o.amount, "商城订单" + o.orderNo, "商城购物");
            o.status = 2; o.payWay = way;
            for (Line l : o.lines) goods(s, l.goodsId).sales += l.num;
            return o();
        });
        s.on("order/searchOrder", q -> {
            User u = s.user(q);
            int st = q.i("status", 0);
            List<Order> l = new ArrayList<>();
            for (Order o : s.orders.values()) if (o.userId == u.id && o.area == q.i("area", 1) && (st == 0 || o.status == st)) l.add(0, o);
            List<Object> out = new ArrayList<>();
            for (Order o : page(l, q)) {
                List<Object> goods = new ArrayList<>();
                for (Line x : o.lines)
                    goods.add(o("icon", s.url(x.icon), "name", x.name, "num", x.num, "price", x.price, "attrs", values(x.attr), "sendGift", x.sendGift,
                            "total", o.amount, "totalNum", count(o), "dataId", o.id, "status", o.status, "needAssess", needAssess(o)));
                out.add(o("status", o.status, "dataId", o.id, "total", o.amount, "num", count(o), "goods", goods, "needAssess", needAssess(o)));
            }
            return out;
        });
        s.on("order/getDetails", q -> {
            Order o = order(s.user(q), q);
            return o("address", o.address, "amount", o.amount, "area", o.area, "orderNo", o.orderNo, "payWay", o.payWay, "phone", o.phone,
                    "receiver", o.receiver, "sendGift", o.sendGift, "time", o.time, "goods", goodsOf(o, true), "status", o.status,
                    "needAssess", needAssess(o), "expressCharge", o.express);
        });
        s.on("order/getLogistics", q -> {
            Order o = order(s.user(q), q);
            if (o.shipNo == null) throw fail("订单尚未发货");
            return o("orderNo", o.shipNo, "time", o.shipTime, "name", o.shipName);
        });
        s.on("order/confirmReceipt", q -> {
            User u = s.user(q);
            Order o = order(u, q);
            if (o.status != 3) throw fail("订单状态已改变");
            o.status = 4;
            if (o.sendGift.signum() > 0) { u.gift = u.gift.add(o.sendGift); s.record(u, 4, 0, o.sendGift, "商城订单" + o.orderNo, "购物赠送"); }
            return null;
        });
        s.on("order/cancelOrder", q -> {
            Order o = order(s.user(q), q);
            if (o.status != 1) throw fail("订单状态已改变");
            o.status = 7;
            for (Line l : o.lines) for (Sku k : goods(s, l.goodsId).skuAttrs) if (k.attr.equals(l.attr)) k.stock += l.num;
            return null;
        });
        s.on("order/drawBack", q -> {
            User u = s.user(q);
            Order o = order(u, q);
            if (o.status != 2) throw fail("该订单不能申请退款");
            AfterSale a = new AfterSale();
            a.id = s.next(); a.orderId = o.id; a.userId = u.id; a.status = 1; a.time = now();
            a.reason = q.need("reason", "请输入退款原因"); a.imgs = q.s("imgs");
            s.afterSales.put(a.id, a);
            o.status = 5;
            s.message(u, 2, a.id, "您的订单" + o.orderNo + "已申请退款，等待审核");
            return null;
        });
        s.on("customer/searchCustomer", q -> {
            User u = s.user(q);
            List<Object> l = new ArrayList<>();
            for (AfterSale a : s.afterSales.values()) if (a.userId == u.id) {
                Order o = s.orders.get(a.orderId);
                l.add(0, o("orderNo", o.orderNo, "reason", a.reason, "status", a.status, "dataId", a.id, "goods", goodsOf(o, false)));
            }
            return page(l, q);
        });
        s.on("customer/getDetail", q -> {
            AfterSale a = s.afterSales.get(q.i("dataId", -1));
            if (a == null || a.userId != s.user(q).id) throw fail("售后单不存在");
            Order o = s.orders.get(a.orderId);
            return o("orderNo", o.orderNo, "reason", a.reason, "status", a.status, "time", a.time, "amount", o.amount, "goods", goodsOf(o, false));
        });
        s.on("message/list", q -> {
            List<Object> l = new ArrayList<>();
            for (Msg g : page(s.user(q).msgs, q)) {
                l.add(o("content", g.content, "dataId", String.valueOf(g.id), "time", g.time, "isRead", g.read, "sourceId", g.sourceId, "type", g.type));
                g.read = 1;
            }
            return l;
        });
    }

    // ---------------- product reviews ----------------

    void reviews() {
        s.on("goods/getAssessNum", q -> {
            Goods g = goods(q, "goodsId");
            return o("imgNum", String.valueOf(reviews(g, 2).size()), "lowNum", String.valueOf(reviews(g, 3).size()), "rate", rate(g),
                    "total", String.valueOf(reviews(g, 1).size()));
        });
        s.on("goods/searchAssess", q -> {
            List<Object> l = new ArrayList<>();
            for (Review r : page(reviews(goods(q, "goodsId"), q.i("status", 1)), q)) l.add(review(r));
            return l;
        });
        s.on("goods/getAssessDetail", q -> {
            for (Review r : s.seed.goodsReviews) if (String.valueOf(r.id).equals(q.s("dataId"))) {
                Goods g = goods(s, r.goodsId);
                Map<String, Object> m = review(r);
                m.put("icon", s.url(g.icon)); m.put("name", g.name);
                return m;
            }
            throw fail("评价不存在");
        });
        s.on("assessCenter/getAssessCount", q -> {
            int[] n = new int[2];
            for (Line x : received(s.user(q))) n[x.reviewId == 0 ? 1 : 0]++;
            return o("count", n[0], "num", n[1]);
        });
        s.on("assessCenter/searchAssess", q -> {
            boolean waiting = q.i("type", 1) == 1;
            List<Object> l = new ArrayList<>();
            for (Line x : received(s.user(q))) if ((x.reviewId == 0) == waiting)
                l.add(o("icon", s.url(x.icon), "name", x.name, "attr", values(x.attr), "dataId", waiting ? null : String.valueOf(x.reviewId),
                        "orderDetailsId", String.valueOf(x.id), "num", x.num));
            return page(l, q);
        });
        s.on("assessCenter/submitAssess", q -> {
            User u = s.user(q);
            String id = q.s("orderDetailsId");
            Line line = null;
            for (Line x : received(u)) if (String.valueOf(x.id).equals(id)) line = x;
            if (line == null) throw fail("该商品不能评价");
            if (line.reviewId != 0) throw fail("该商品已评价");
            int score = q.i("score", 0);
            if (score < 1 || score > 5) throw fail("请为商品评分");
            Review r = new Review();
            r.id = s.next(); r.goodsId = line.goodsId; r.userId = u.id; r.lineId = line.id; r.name = mask(u.account); r.time = now();
            r.score = score; r.content = q.need("content", "请输入评价内容"); r.sku = values(line.attr);
            for (String img : q.s("imgs").split(";")) if (!img.trim().isEmpty()) r.imgs.add(img.trim());
            s.seed.goodsReviews.add(r);
            line.reviewId = r.id;
            return String.valueOf(r.id);
        });
    }

    /** Lines of the user's received orders, newest first. */
    List<Line> received(User u) {
        List<Line> l = new ArrayList<>();
        for (Order o : s.orders.values()) if (o.userId == u.id && o.status == 4) for (Line x : o.lines) l.add(0, x);
        return l;
    }

    // ---------------- addresses and regions ----------------

    Address address(User u, Req q) {
        for (Address a : u.addrs) if (String.valueOf(a.id).equals(q.s("dataId"))) return a;
        throw fail("地址不存在");
    }

    void addresses() {
        s.on("address/searchAddress", q -> {
            List<Object> l = new ArrayList<>();
            for (Address a : s.user(q).addrs)
                l.add(a.def ? 0 : l.size(), o("address", a.area + " " + a.address, "dataId", String.valueOf(a.id), "phone", a.phone, "receiver", a.receiver));
            return l;
        });
        s.on("address/getAddress", q -> {
            Address a = address(s.user(q), q);
            return o("address", a.address, "area", a.area, "phone", a.phone, "receiver", a.receiver, "areaId", a.areaId, "cityId", a.cityId,
                    "dataId", a.id, "proId", a.proId, "isDefault", a.def ? 1 : 2);
        });
        s.on("address/addAddress", q -> {
            User u = s.user(q);
            Address a = q.s("dataId").isEmpty() ? new Address() : address(u, q);
            String receiver = q.need("recevier", "请输入收货人"), phone = q.need("phone", "请输入手机号");
            if (!phone.matches("1\\d{10}")) throw fail("手机号格式不正确");
            a.area = q.need("area", "请选择所在地区");
            a.address = q.need("address", "请输入详细地址");
            a.receiver = receiver; a.phone = phone;
            a.proId = q.i("proId", -1); a.cityId = q.i("cityId", -1); a.areaId = q.i("areaId", -1);
            if (a.id == 0) { a.id = s.next(); u.addrs.add(a); }
            boolean def = q.s("isDefault").equals("1") || u.addrs.size() == 1;
            if (def) for (Address x : u.addrs) x.def = x == a;
            else if (a.def) { a.def = false; u.addrs.get(u.addrs.get(0) == a ? 1 : 0).def = true; }
            return null;
        });
        s.on("address/delAddress", q -> {
            User u = s.user(q);
            Address a = address(u, q);
            u.addrs.remove(a);
            if (a.def && !u.addrs.isEmpty()) u.addrs.get(0).def = true;
            return null;
        });
        s.on("location/getLocationInfoByCode", q -> {
            List<Object> l = new ArrayList<>();
            for (Region r : s.seed.regions)
                if (q.s("code").equals(r.parent == null ? "0" : r.parent)) l.add(o("firstName", r.firstName, "id", r.id, "name", r.name, "type", r.type));
            return l;
        });
        s.on("location/getLocationInfo", q -> {
            List<Region> rs = new ArrayList<>();
            for (Region r : s.seed.regions) if ("2".equals(r.type)) rs.add(r);
            rs.sort(Comparator.comparing((Region r) -> r.firstName).thenComparing(r -> r.name));
            List<Object> l = new ArrayList<>();
            for (Region r : rs) l.add(o("firstName", r.firstName, "id", r.id, "name", r.name, "type", r.type));
            return l;
        });
    }
}
