/*
 * Offers a static consume that takes a short and does nothing.
 */
package com.wh2007.base.draw;

public class ShortConsumer {
    public static void consume(short st) {

    }
}
