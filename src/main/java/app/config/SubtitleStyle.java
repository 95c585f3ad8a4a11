/*
 * Holds subtitle display settings for a room as a serializable value: id, text, visibility,
 * sliding, top placement, font name, size and two colours. The no-argument constructor applies the
 * resetAll() defaults; the other fills every field from a TextStyle.
 */
package app.config;

import com.wh2007.include.config.TextStyle;
import java.io.Serializable;

/****************************************************************************//**
@brief 자막 스타일 설정 정보
*******************************************************************************/
public class SubtitleStyle implements Serializable
{
	private long m_Id;
	private int m_RoomId;
	private String m_SubTitles;
	private boolean m_IsVisible;
	private boolean m_IsSlide;
	private boolean m_IsTopDisplay;
	private String m_FontName;
	/**
	 * Size and both colours are kept as long values, stored and returned unchanged; nothing here
	 * checks their range.
	 */
	private long m_FontSize;
	private long m_FontSlideColor;
	private long m_FontFillColor;

	public SubtitleStyle()
	{
		resetAll();
	}
	public long getFontFillColor() {
		return m_FontFillColor;
	}
	public String getFontName() {
		return m_FontName;
	}
	public long getFontSize() {
		return m_FontSize;
	}
	public long getFontSlideColor() {
		return m_FontSlideColor;
	}
	public long getID() {
		return m_Id;
	}
	public int getRoomID() {
		return m_RoomId;
	}
	public String getSubTitles() {
		return m_SubTitles;
	}
	public boolean isSlide() {
		return m_IsSlide;
	}
	public boolean isTopDisplay() {
		return m_IsTopDisplay;
	}
	public boolean isVisible() {
		return m_IsVisible;
	}
	/**
	 * Defaults: id and room 0, empty text and font name, visible, sliding and shown at the top,
	 * font size 66, and the two colour values below.
	 */
	public void resetAll()
	{
		m_Id = 0;
		m_RoomId = 0;
		m_SubTitles = "";
		m_IsVisible = true;
		m_IsSlide = true;
		m_IsTopDisplay = true;
		m_FontName = "";
		m_FontSize = 66;
		m_FontSlideColor = 0x00FFFFFF;
		m_FontFillColor = 0x000000FF;
	}
	public void setFontFillColor(long m_fontFillColor) {
		this.m_FontFillColor = m_fontFillColor;
	}
	public void setFontName(String m_fontName) {
		this.m_FontName = m_fontName;
	}
	public void setFontSize(long m_fontSize) {
		this.m_FontSize = m_fontSize;
	}
	public void setFontSlideColor(long m_fontSlideColor) {
		this.m_FontSlideColor = m_fontSlideColor;
	}
	public void setID(long m_id) {
		this.m_Id = m_id;
	}
	public void setIsSlide(boolean m_isSlide) {
		this.m_IsSlide = m_isSlide;
	}
	public void setIsTopDisplay(boolean m_isTopDisplay) {
		this.m_IsTopDisplay = m_isTopDisplay;
	}
	public void setIsVisible(boolean m_isVisible) {
		this.m_IsVisible = m_isVisible;
	}
	public void setRoomID(int m_roomID) {
		this.m_RoomId = m_roomID;
	}
	public void setSubTitles(String m_subTitles) {
		this.m_SubTitles = m_subTitles;
	}

	/**
	 * Calls all ten setters with no condition, so every field is overwritten and none of the
	 * resetAll() values remain once this constructor returns.
	 */
	public SubtitleStyle(TextStyle textStyle) {
		this.resetAll();
		this.setID(textStyle.getStyleId());
		this.setRoomID(textStyle.getFontSize());
		this.setSubTitles(textStyle.getFontName());
		this.setIsVisible(textStyle.isBold());
		this.setIsSlide(textStyle.isItalic());
		this.setIsTopDisplay(textStyle.isUnderline());
		this.setFontName(textStyle.getText());
		this.setFontSize(textStyle.getShadowColor());
		this.setFontSlideColor(textStyle.getFontColor());
		this.setFontFillColor(textStyle.getOpacity());
	}
}
