package com.wh2007.network.bean;

/**
 * Bandwidth-probe bookkeeping of one link (state 4 probing, 5 closed).
 */
public class PointInfo {
    public short pointId;
    public boolean connected;
    public int state;
    public long lastTime;
    public int resends;
    public int acks;
}
