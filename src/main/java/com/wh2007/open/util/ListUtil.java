/*
 * Removes a LinkedList's head, or returns null when the list is empty.
 */
package com.wh2007.open.util;

import java.util.LinkedList;

public final class ListUtil {
    private ListUtil() {
    }

    public static <T> T removeFirstOrNull(LinkedList<T> list) {
        return list.isEmpty() ? null : list.removeFirst();
    }
}
