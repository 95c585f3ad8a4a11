/*
 * Listener's constructor builds two lists and keeps neither of them.
 */
package com.wh2007.network.bean;

import java.util.ArrayList;

public class Listener {

    public Listener() {
        new ArrayList<>();
        new ArrayList<>();
    }

}
