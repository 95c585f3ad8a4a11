/*
 * Holds microphone and speaker channel, volume range, current volume and mute values, plus a
 * microphone boost switch. Both constructors start from resetAll, which zeroes every field. The
 * SubtitleConfig constructor then copies all eleven values from that record without checking any
 * flag bits, so every field takes the record's value. No setter checks ranges.
 */
package app.config;

import com.wh2007.include.config.SubtitleConfig;
import java.io.Serializable;

/**
 * 功能：扩声设置
 */
public class VolumeSettings implements Serializable {
    private int m_MicIndex;         // 通道值
    private int m_MicMaxVol;        // 麦克风的最大音量值
    private int m_MicMinVol;        // 麦克风的最小音量值
    private int m_MicCurVol;        // 麦克风当前音量
    /**
     * Mute is held as an int rather than a boolean; resetAll sets it to 0, and any value is stored
     * as given.
     */
    private int m_MicIsMute;        // 麦克风是否静音
    private int m_SpkIndex;         // 扬声器的通道值
    private int m_SpkMaxVol;        // 扬声器的最大音量值
    private int m_SpkMinVol;        // 扬声器的最小音量值
    private int m_SpkCurVol;        // 扬声器当前音量
    private int m_SpkIsMute;        // 扬声器是否静音
    private boolean m_MicBoost;     // 启用提升麦克风

    public int getMicCurVol() {
        return m_MicCurVol;
    }

    public int getMicIndex() {
        return m_MicIndex;
    }

    public int getMicIsMute() {
        return m_MicIsMute;
    }

    public int getMicMaxVol() {
        return m_MicMaxVol;
    }

    public int getMicMinVol() {
        return m_MicMinVol;
    }

    public int getSpkCurVol() {
        return m_SpkCurVol;
    }

    public int getSpkIndex() {
        return m_SpkIndex;
    }

    public int getSpkIsMute() {
        return m_SpkIsMute;
    }

    public int getSpkMaxVol() {
        return m_SpkMaxVol;
    }

    public int getSpkMinVol() {
        return m_SpkMinVol;
    }

    public boolean isMicBoost() {
        return m_MicBoost;
    }

    /**
     * 重置所有参数
     */
    public void resetAll() {
        // Zeroing puts min, max and current volume at 0 and mute at 0 for both devices, so a
        // freshly reset object reports a 0..0 range.
        m_MicIndex = 0;        // 通道值
        m_MicMaxVol = 0;       // 麦克风的最大音量值
        m_MicMinVol = 0;       // 麦克风的最小音量值
        m_MicCurVol = 0;       // 麦克风当前音量
        m_MicIsMute = 0;       // 麦克风是否静音
        m_SpkIndex = 0;        // 扬声器的通道值
        m_SpkMaxVol = 0;       // 扬声器的最大音量值
        m_SpkMinVol = 0;       // 扬声器的最小音量值
        m_SpkCurVol = 0;       // 扬声器当前音量
        m_SpkIsMute = 0;       // 扬声器是否静音
        m_MicBoost = false;  // 启用提升麦克风
    }

    public void setMicBoost(boolean micBoost) {
        m_MicBoost = micBoost;
    }

    /**
     * Stored unchanged even when outside m_MicMinVol..m_MicMaxVol; with min 0 and max 100, a call
     * with 150 keeps 150.
     */
    public void setMicCurVol(int micCurVol) {
        m_MicCurVol = micCurVol;
    }

    public void setMicIndex(int micIndex) {
        m_MicIndex = micIndex;
    }

    public void setMicIsMute(int micIsMute) {
        m_MicIsMute = micIsMute;
    }

    public void setMicMaxVol(int micMaxVol) {
        m_MicMaxVol = micMaxVol;
    }

    public void setMicMinVol(int micMinVol) {
        m_MicMinVol = micMinVol;
    }

    public void setSpkCurVol(int spkCurVol) {
        m_SpkCurVol = spkCurVol;
    }

    public void setSpkIndex(int spkIndex) {
        m_SpkIndex = spkIndex;
    }

    public void setSpkIsMute(int spkIsMute) {
        m_SpkIsMute = spkIsMute;
    }

    public void setSpkMaxVol(int spkMaxVol) {
        m_SpkMaxVol = spkMaxVol;
    }

    public void setSpkMinVol(int spkMinVol) {
        m_SpkMinVol = spkMinVol;
    }

    public VolumeSettings() {
        resetAll();
    }

    /**
     * The record's offset, margin, font size, outline, shadow and alignment getters supply the ten
     * int values in order, from mic index through speaker mute, and isEnabled sets the boost; a
     * null subtitleConfig throws NullPointerException at the first getter call.
     */
    public VolumeSettings(SubtitleConfig subtitleConfig) {
        resetAll();
        setMicIndex(subtitleConfig.getOffsetX());
        setMicMaxVol(subtitleConfig.getOffsetY());
        setMicMinVol(subtitleConfig.getMarginLeft());
        setMicCurVol(subtitleConfig.getMarginRight());
        setMicIsMute(subtitleConfig.getMarginTop());
        setSpkIndex(subtitleConfig.getMarginBottom());
        setSpkMaxVol(subtitleConfig.getFontSize());
        setSpkMinVol(subtitleConfig.getOutlineWidth());
        setSpkCurVol(subtitleConfig.getShadowDepth());
        setSpkIsMute(subtitleConfig.getAlignment());
        setMicBoost(subtitleConfig.isEnabled());

    }
}
