/*
 * Carries the id of an order once a payment request has been sent. The id is fixed when the event
 * is created.
 */
package com.xiaomi.wifichain.event;

/**
 * 发出支付请求后的订单事件
 */
public class OrderEvent {
    public final String orderId;

    public OrderEvent(String orderId) {
        this.orderId = orderId;
    }
}
