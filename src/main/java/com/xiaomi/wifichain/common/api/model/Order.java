/*
 * Plain data holders for orders. OrderInfo carries an order id and payment fields: partner id,
 * prepay id, nonce, timestamp, type and signature. OrderStatus carries a numeric status, a
 * duration and three times stored as longs.
 */
package com.xiaomi.wifichain.common.api.model;

public class Order {
    public static class OrderInfo {

        public String orderId;

        public String partnerid;

        public String timestamp;

        public String prepayid;

        public String noncestr;

        public String type;

        public String sign;
    }

    public static class OrderStatus {
        public String orderId;
        public int orderStatus;
        public int duration;
        public long createTime;
        public long paidTime;
        public long rentStartTime;
    }
}
