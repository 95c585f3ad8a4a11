/*
 * Holds video display settings (fill type, picture-in-picture, blank background, voice
 * stimulation, bandwidth-saving mode and MJPG use) together with a bit mask recording which of
 * them were set. Each setter stores its value and sets its bit, while isNull and setNull read and
 * clear bits without touching the values. The SubTitleInfo constructor copies only the fields
 * whose bits the source reports as set, using the same setters, so the mask matches what was
 * copied.
 */
package app.config;

import com.wh2007.include.config.SubTitleInfo;
import java.io.Serializable;

/****************************************************************************//**
@brief 영상 설정 정보 (설정된 필드는 마스크로 표시)
*******************************************************************************/
public class VideoSettings implements Serializable
{
	/**
	 * Each field has one bit, from 0x01 to 0x20. A setter sets exactly one of them, and
	 * setUseBlankBackground uses the 0x04 bit.
	 */
	static final long MASK_VDEO_FILL = 0x01;             ///< 영상 채우기 방식
	static final long MASK_PIP_DISPLAY = 0x02;           ///< pip 사용
	static final long MASK_TCP_CONNECTION = 0x04;        ///< 빈 배경 사용
	static final long MASK_VOICE_STIMULATION = 0x08;     ///< 음성자극
	static final long MASK_SAVING_BANDWIDTH = 0x10;      ///< 대역폭 절약모드
	static final long MASK_ADAPT_RESOLUTION = 0x20;      ///< MJPG 사용

	private long m_ullMask;					///<  필드사용 표시 마스크

	private int m_VFillType;				///< 영상 채우기 방식
	private int m_UsePip;					///< pip 사용
	private int m_UseBlankBackground;		///< 빈 배경 사용
	private int m_VoiceStimulation;			///< 음성자극
	private int m_SavingBandWidthMode;		///< 대역폭 절약모드
	private boolean m_UseMJPG;				///< MJPG 사용

	public VideoSettings()
	{
		_ResetAll();
	}
	/**
	 * Clears the mask, so every field reads as null even though m_UseMJPG holds true:
	 * isNull(MASK_ADAPT_RESOLUTION) is true while getUseMJPG() returns true.
	 */
	public void _ResetAll()
	{
		m_ullMask = 0;
		m_VFillType = 0;
		m_UsePip = 0;
		m_UseBlankBackground = 0;
		m_VoiceStimulation = 0;
		m_SavingBandWidthMode = 0;
		m_UseMJPG = true;
	};

	public long _getMask() {
		return m_ullMask;
	}
	public int getSavingBandWidthMode() {
		return m_SavingBandWidthMode;
	}
	public int getUseBlankBackgrd() {
		return m_UseBlankBackground;
	}
	public boolean getUseMJPG() {
		return m_UseMJPG;
	}
	public int getUsePip() {
		return this.m_UsePip;
	}
	public int getVFillType() {
		return m_VFillType;
	}
	public int getVoiceStimulation() {
		return m_VoiceStimulation;
	}
	/**
	 * Clears the given bits only and keeps the stored value. For example, after setUsePip(1) then
	 * setNull(MASK_PIP_DISPLAY), isNull reports true but getUsePip() still returns 1.
	 */
	public void setNull(long field)
	{
		this.m_ullMask &= ~field;
	}
	public void setSavingBandWidthMode(int m_savingBandWidthMode) {
		this.m_SavingBandWidthMode = m_savingBandWidthMode;
		this.m_ullMask |= MASK_SAVING_BANDWIDTH;
	}
	public void setUseBlankBackground(int m_UseBlankBackgrd) {
		this.m_UseBlankBackground = m_UseBlankBackgrd;
		this.m_ullMask |= MASK_TCP_CONNECTION;
	}
	public void setUseMJPG(boolean m_UseMJPG) {
		this.m_UseMJPG = m_UseMJPG;
		this.m_ullMask |= MASK_ADAPT_RESOLUTION;
	}
	public void setUsePip(int usePip) {
		this.m_UsePip = usePip;
		this.m_ullMask |= MASK_PIP_DISPLAY;
	}
	public void setVFillType(int m_videoFillType) {
		this.m_VFillType = m_videoFillType;
		this.m_ullMask |= MASK_VDEO_FILL;
	}
	public void setVoiceStimulation(int setVoiceStimulation) {
		this.m_VoiceStimulation = setVoiceStimulation;
		this.m_ullMask |= MASK_VOICE_STIMULATION;
	}

	/**
	 * True only when none of the given bits is set, so passing 0x03 gives false if either the fill
	 * type or pip has been set.
	 */
	public boolean isNull( long field )
	{
		return (m_ullMask & field) == 0;
	}
	public VideoSettings(SubTitleInfo videoConfig) {
		_ResetAll();
		if (!videoConfig.isFieldUnset(VideoSettings.MASK_VDEO_FILL)) {
			this.setVFillType(videoConfig.getIndex());
		}
		if (!videoConfig.isFieldUnset(VideoSettings.MASK_PIP_DISPLAY)) {
			this.setUsePip(videoConfig.getStartTime());
		}
		if (!videoConfig.isFieldUnset(VideoSettings.MASK_TCP_CONNECTION)) {
			this.setUseBlankBackground(videoConfig.getEndTime());
		}
		if (!videoConfig.isFieldUnset(VideoSettings.MASK_VOICE_STIMULATION)) {
			this.setVoiceStimulation(videoConfig.getPosition());
		}
		if (!videoConfig.isFieldUnset(VideoSettings.MASK_SAVING_BANDWIDTH)) {
			this.setSavingBandWidthMode(videoConfig.getAlignment());
		}
		if (!videoConfig.isFieldUnset(VideoSettings.MASK_ADAPT_RESOLUTION)) {
			this.setUseMJPG(videoConfig.isVisible());
		}
	}
}
