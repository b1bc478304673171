// Stand-in for the shop's backend server (api.shop.example): the in-memory data it keeps and the seed it starts from.
package com.dalvorio.shopserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class Model {
    static final BigDecimal ZERO = new BigDecimal("0.00");

    // ---- seed (resources/shopserver/seed.json) ----
    static class Seed {
        Settings settings; Version version;
        List<Cat> shopCategories = new ArrayList<>(), mallClasses = new ArrayList<>();
        List<Shop> shops = new ArrayList<>();
        List<Banner> banners = new ArrayList<>(), mallBanners = new ArrayList<>();
        List<Goods> goods = new ArrayList<>();
        List<Activity> activities = new ArrayList<>();
        List<Region> regions = new ArrayList<>();
        List<Review> shopReviews = new ArrayList<>(), goodsReviews = new ArrayList<>();
    }
    static class Settings { String serviceNumber; BigDecimal giftPostage = ZERO; }
    static class Version { String androidDownloadAddress, updateContent; int versionNumber; }
    static class Cat { String id, name, icon; List<Cat> children = new ArrayList<>(); }
    static class Banner { String businessId, img, title, url, goodsId, category; int location, type; }
    static class Shop {
        String id, name, subTitle, img, top, sec, address, mobile, operStatus, operStr, operTime;
        int commision, sales; double lat, lon; List<String> descImg = new ArrayList<>();
    }
    static class Review {
        int id, goodsId, userId, lineId; String shopId, name, face, time, content;
        float score; List<String> imgs = new ArrayList<>(), sku = new ArrayList<>();
    }
    static class SkuGroup { String attrName; List<String> attrValue = new ArrayList<>(); }
    static class Sku { String attr; BigDecimal sellPrice = ZERO, giftPrice = ZERO, sendGift = ZERO; int stock; }
    static class Goods {
        int id, area, sales; String cls, name, title, barCode, icon; BigDecimal marketPrice = ZERO;
        List<String> imgs = new ArrayList<>(), descImgs = new ArrayList<>();
        List<SkuGroup> skus = new ArrayList<>(); List<Sku> skuAttrs = new ArrayList<>();
    }
    static class Activity { int area; String img; List<Integer> goods = new ArrayList<>(); }
    static class Region { String id, name, type, parent, firstName; }

    // ---- runtime ----
    static class User {
        int id; String account, password, payPwd, uid, inviter;
        BigDecimal balance = ZERO, bounty = ZERO, gift = ZERO;
        Set<Integer> favs = new LinkedHashSet<>();
        List<CartLine> cart = new ArrayList<>(); List<Address> addrs = new ArrayList<>();
        List<Rec> recs = new ArrayList<>(); List<Msg> msgs = new ArrayList<>(); List<BizOrder> bizOrders = new ArrayList<>();
    }
    static class CartLine { int id, goodsId, num; Sku sku; boolean buyNow; }
    static class Address { int id, proId, cityId, areaId; boolean def; String receiver, phone, area, address; }
    /** kind 1 balance (type 1 payment, 2 recharge), 3 bounty, 4 cash gift. */
    static class Rec { int kind, type; BigDecimal amount; String time, name, label; }
    static class Msg { int id, type, sourceId, read; String content, time; }
    static class BizOrder { int id, payType; boolean paid; String shopId, time; BigDecimal amount, gift = ZERO; }
    static class Line { int id, goodsId, num, reviewId; String name, icon, attr; BigDecimal price, sendGift; }
    static class Order {
        int id, userId, area, status, payWay; String orderNo, time, receiver, phone, address, shipName, shipNo, shipTime;
        BigDecimal amount, express, sendGift; List<Line> lines = new ArrayList<>();
    }
    static class AfterSale { int id, orderId, userId, status; String reason, time, imgs; }
}
