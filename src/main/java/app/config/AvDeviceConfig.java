/*
 * Holds the meeting room's audio and video device settings as one serializable bean. It covers
 * microphone and speaker selection and capability counts, the microphone, speaker and
 * video-splitter device lists, the current video device, and echo-cancellation, fill and gain
 * options. Every member is a plain getter or setter with no validation and no link between fields,
 * so callers may set and read values in any order.
 */
package app.config;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 功能：会议室音视频配置信息
 */
public class AvDeviceConfig implements Serializable {
    /**
     * Starts at -1, as do micUiDevCapID, micDevMicCnt, spkType and spkUiDevCapID, so reading -1
     * means no setter has stored a value since construction unless -1 itself was set; the length
     * and count fields start at 0 instead.
     */
    private int micType = -1;           // 当前麦克类型
    private int micUiDevCapID = -1;     // 当前麦克功能ID
    private int micDevCapLen = 0;       // 当前麦克模块信息长度
    private int micDevCapCnt = 0;       // 当前麦克模块功能个数
    /**
     * micMaxCount 10, spkMaxCount 10 and videoMaxCount 4 are only stored numbers; nothing here
     * compares them with the size of listMicCard, listSpkCard or listVideoUnitDevice, so a longer
     * list is kept as given.
     */
    private int micMaxCount = 10;       // 麦克风设备列表最大个数
    private int micDevMicCnt = -1;      // 麦克设备通道数
    private int spkType = -1;           // 当前扬声器类型
    private int spkUiDevCapID = -1;     // 当前扬声器功能ID
    private int spkDevCapLen = 0;       // 当前扬声器模块信息长度
    private int spkDevCapCnt = 0;       // 当前扬声器模块功能个数
    private int spkMaxCount = 10;       // 扬声器设备列表最大个数
    private int spkDevVoiceCnt = 0;     // 扬声器音量格个数
    private int videoMaxCount = 4;      // 视频设备最大个数
    /**
     * The three device lists have no initializer and stay null until their setters run, so readers
     * must check for null before iterating.
     */
    private ArrayList<IndexedName> listMicCard;     // 麦克风设备列表
    private ArrayList<IndexedName> listSpkCard;     // 扬声器设备列表
    private ArrayList<DeviceInfo> listVideoUnitDevice;     // 视频分配器设备列表
    /**
     * ucProto, videoCount, aecType, fillType and agc start at Java's zero default, while videoName
     * starts as an empty string rather than null.
     */
    private byte ucProto;               // 协议
    private int videoIndex = 0;         // 视频设备序号
    private byte videoDevType = 0;      // 视频设备类型
    private String videoName = "";      // 视频设备名
    private int videoCount;             // 数量
    private int aecType;                // 回声抵消类型
    private int fillType;               // 填充类型
    private int agc;                    // 是否启用自动增益

    public int getAecType() {
        return aecType;
    }

    public void setAecType(int aecType) {
        this.aecType = aecType;
    }

    public int getAgc() {
        return agc;
    }

    public void setAgc(int agc) {
        this.agc = agc;
    }

    public int getFillType() {
        return fillType;
    }

    public void setFillType(int fillType) {
        this.fillType = fillType;
    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing entries through it changes
     * this config directly; the speaker and video list getters behave the same way.
     */
    public ArrayList<IndexedName> getListMicCard() {
        return listMicCard;
    }

    /**
     * Keeps the caller's list rather than copying it, so later changes to that list show up here;
     * passing null puts the field back to its initial null.
     */
    public void setListMicCard(ArrayList<IndexedName> listMicCard) {
        this.listMicCard = listMicCard;
    }

    public ArrayList<IndexedName> getListSpkCard() {
        return listSpkCard;
    }

    public void setListSpkCard(ArrayList<IndexedName> listSpkCard) {
        this.listSpkCard = listSpkCard;
    }

    public ArrayList<DeviceInfo> getListVideoUnitDevice() {
        return listVideoUnitDevice;
    }

    public void setListVideoUnitDevice(ArrayList<DeviceInfo> listVideoUnitDevice) {
        this.listVideoUnitDevice = listVideoUnitDevice;
    }

    public int getMicDevCapCnt() {
        return micDevCapCnt;
    }

    public void setMicDevCapCnt(int micDevCapCnt) {
        this.micDevCapCnt = micDevCapCnt;
    }

    public int getMicDevCapLen() {
        return micDevCapLen;
    }

    public void setMicDevCapLen(int micDevCapLen) {
        this.micDevCapLen = micDevCapLen;
    }

    public int getMicDevMicCnt() {
        return micDevMicCnt;
    }

    public void setMicDevMicCnt(int micDevMicCnt) {
        this.micDevMicCnt = micDevMicCnt;
    }

    public int getMicMaxCount() {
        return micMaxCount;
    }

    /**
     * Any int is accepted, including zero or negative, since no bound is checked here or where the
     * list is set.
     */
    public void setMicMaxCount(int micMaxCount) {
        this.micMaxCount = micMaxCount;
    }

    public int getMicType() {
        return micType;
    }

    public void setMicType(int micType) {
        this.micType = micType;
    }

    public int getMicUiDevCapID() {
        return micUiDevCapID;
    }

    public void setMicUiDevCapID(int micUiDevCapID) {
        this.micUiDevCapID = micUiDevCapID;
    }

    public int getSpkDevCapCnt() {
        return spkDevCapCnt;
    }

    public void setSpkDevCapCnt(int spkDevCapCnt) {
        this.spkDevCapCnt = spkDevCapCnt;
    }

    public int getSpkDevCapLen() {
        return spkDevCapLen;
    }

    public void setSpkDevCapLen(int spkDevCapLen) {
        this.spkDevCapLen = spkDevCapLen;
    }

    public int getSpkDevVoiceCnt() {
        return spkDevVoiceCnt;
    }

    public void setSpkDevVoiceCnt(int spkDevVoiceCnt) {
        this.spkDevVoiceCnt = spkDevVoiceCnt;
    }

    public int getSpkMaxCount() {
        return spkMaxCount;
    }

    public void setSpkMaxCount(int spkMaxCount) {
        this.spkMaxCount = spkMaxCount;

    }

    public int getSpkType() {
        return spkType;
    }

    public void setSpkType(int spkType) {
        this.spkType = spkType;
    }

    public int getSpkUiDevCapID() {
        return spkUiDevCapID;
    }

    public void setSpkUiDevCapID(int spkUiDevCapID) {
        this.spkUiDevCapID = spkUiDevCapID;
    }

    public byte getUcProto() {
        return ucProto;
    }

    public void setUcProto(byte ucProto) {
        this.ucProto = ucProto;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }

    public byte getVideoDevType() {
        return videoDevType;
    }

    public void setVideoDevType(byte videoDevType) {
        this.videoDevType = videoDevType;
    }

    public int getVideoIndex() {
        return videoIndex;
    }

    /**
     * Not checked against listVideoUnitDevice, so an index beyond the list's size is stored
     * unchanged.
     */
    public void setVideoIndex(int videoIndex) {
        this.videoIndex = videoIndex;
    }

    public int getVideoMaxCount() {
        return videoMaxCount;
    }

    public void setVideoMaxCount(int videoMaxCount) {
        this.videoMaxCount = videoMaxCount;
    }

    public String getVideoName() {
        return videoName;
    }

    /**
     * Accepts null, which replaces the empty-string default, so getVideoName can return null
     * afterwards.
     */
    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

}
