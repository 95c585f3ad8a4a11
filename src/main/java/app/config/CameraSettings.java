/*
 * Holds one video capture device's settings (index, name, resolution, frame rate, supported
 * resolutions, flips and rotation) as a serializable value. Both constructors start from the
 * resetAll() defaults. The second then checks the given VideoConfig bit by bit and copies each
 * field it reports as set, so unset fields keep their defaults.
 */
package app.config;

import com.wh2007.include.config.VideoConfig;
import java.io.Serializable;

/****************************************************************************//**
@brief 영상장치설정 정보
*******************************************************************************/
public class CameraSettings implements Serializable
{
	/**
	 * Cleared by resetAll(); no method here sets or reads a bit of it.
	 */
	private long m_ullMask; ///< 필드사용 표시 마스크

	private int m_Index;                ///< 영상장치 index
	private String m_Name;              ///< 장치명칭
	private String m_Resolution;        ///< 해상도
	private int m_Frame;                ///< 프레임 속도
	private String m_SupportedResolution;	///< 지원가능한 해상도 목록
	private int m_HorzFlip;             ///< 좌우반전
	private int m_VertFilp;             ///< 상하반전
	private int m_RotateAngle;			///< 영상회전각

	public CameraSettings()
	{
		resetAll();
	}

	public int getFrame() {
		return m_Frame;
	}
	public int getHorzFlip() {
		return m_HorzFlip;
	}
	public int getIndex() {
		return m_Index;
	}
	public String getName() {
		return m_Name;
	}
	public String getResolution() {
		return m_Resolution;
	}
	public int getRotateAngle() {
		return m_RotateAngle;
	}
	public String getSupportedResolution() {
		return m_SupportedResolution;
	}
	public int getVertFilp() {
		return m_VertFilp;
	}

	/**
	 * Restores the defaults: index 0, empty name and supported list, "320x240" at 11 frames, and
	 * no flips or rotation.
	 */
	public void resetAll()
	{
		m_ullMask = 0;
		m_Index = 0;
		m_Name = "";
		m_Resolution = "320x240";
		m_Frame = 11;
		m_SupportedResolution = "";
		m_HorzFlip = 0;
		m_VertFilp = 0;
		m_RotateAngle = 0;
	}
	public void setFrame(int m_frame) {
		this.m_Frame = m_frame;
	}
	public void setHorzFlip(int m_horzFlip) {
		this.m_HorzFlip = m_horzFlip;
	}
	public void setIndex(int m_index) {
		this.m_Index = m_index;
	}
	public void setName(String m_deviceName) {
		this.m_Name= m_deviceName;
	}
	public void setResolution(String m_resolution) {
		this.m_Resolution = m_resolution;
	}
	public void setRotateAngle(int m_rotateAngle) {
		this.m_RotateAngle = m_rotateAngle;
	}
	public void setSupportedResolution(String m_supportedResolution) {
		this.m_SupportedResolution = m_supportedResolution;
	}
	public void setVertFilp(int m_vertFilp) {
		this.m_VertFilp = m_vertFilp;
	}
	@Override
	public String toString() {
		// Returns the name, or an empty string when setName stored null.
		if(m_Name!= null)
			return m_Name;
		else
			return "";
	}
	/**
	 * Resets first, then checks bits 1, 2, 4 and so on up to 128 in turn. For example, if only bit
	 * 4 is set, the resolution is copied and the frame rate stays 11.
	 */
	public CameraSettings(VideoConfig videoConfig) {
		this.resetAll();
		if (!videoConfig.isFieldUnset(1L)) {
			this.setIndex(videoConfig.getBitrate());
		}
		if (!videoConfig.isFieldUnset(2L)) {
			this.setName(videoConfig.getCodecName());
		}
		if (!videoConfig.isFieldUnset(4L)) {
			this.setResolution(videoConfig.getResolution());
		}
		if (!videoConfig.isFieldUnset(8L)) {
			this.setFrame(videoConfig.getFrameRate());
		}
		if (!videoConfig.isFieldUnset(16L)) {
			this.setSupportedResolution(videoConfig.getOutputPath());
		}
		if (!videoConfig.isFieldUnset(32L)) {
			this.setHorzFlip(videoConfig.getQuality());
		}
		if (!videoConfig.isFieldUnset(64L)) {
			this.setVertFilp(videoConfig.getChannelCount());
		}
		if (!videoConfig.isFieldUnset(128L)) {
			this.setRotateAngle(videoConfig.getVolume());
		}
	}
}
