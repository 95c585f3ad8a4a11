/*
 * Keeps a camera's control settings: address, protocol, communication port, baud rate, and rotate
 * and zoom speeds. They start from fixed defaults that a SerialConfig record can overlay. Both the
 * SerialConfig constructor and merge copy a field only when isFieldUnset reports its flag bit as
 * set, so fields the record lacks keep whatever value they had before.
 */
package app.config;

import com.wh2007.include.config.SerialConfig;
import java.io.Serializable;

/**
 * 功能：摄像头控制管理
 */
public class CameraControlConfig implements Serializable {
    private int mAddress;           // 摄像机地址
    private byte mProtocol;         // 协议
    private byte mComPort;          // 通信端口
    private int mBaudRate;          // 波特率
    private short mRotateSpeed;     // 旋转速度
    private short mZoomSpeed;       // 变焦速度

    /**
     * 重置所有
     */
    public void _ResetAll() {
        // Defaults are address 1, protocol 0, port 1, 9600 baud, and rotate and zoom speed 20;
        // both constructors call this first, so no field is left at Java's zero default.
        mAddress = 1;
        mProtocol = 0;
        mComPort = 1;
        mBaudRate = 9600;   // 波特率
        mRotateSpeed = 20;
        mZoomSpeed = 20;
    }

    public int getAddress() {
        return mAddress;
    }

    public int getBaudRate() {
        return mBaudRate;
    }

    public byte getComPort() {
        return mComPort;
    }

    public byte getProtocol() {
        return mProtocol;
    }

    public short getRotateSpeed() {
        return mRotateSpeed;
    }

    public short getZoomSpeed() {
        return mZoomSpeed;
    }

    /**
     * Updates this object in place and returns it for chaining. Unlike the constructor it does not
     * reset first: with only bit 8 set and a baud rate of 19200 in config, the baud rate becomes
     * 19200 and the other five fields keep their current values.
     */
    public CameraControlConfig merge(SerialConfig config) {
        if (!config.isFieldUnset(1L)) {
            setAddress(config.getStopBits());
        }
        if (!config.isFieldUnset(2L)) {
            setProtocol(config.getParityMode());
        }
        if (!config.isFieldUnset(4L)) {
            setComPort(config.getDataBits());
        }
        if (!config.isFieldUnset(8L)) {
            setBaudRate(config.getBaudRate());
        }
        if (!config.isFieldUnset(16L)) {
            setRotateSpeed(config.getReadTimeout());
        }
        if (!config.isFieldUnset(32L)) {
            setZoomSpeed(config.getWriteTimeout());
        }
        return this;
    }

    public void setAddress(int address) {
        mAddress = address;
    }

    public void setBaudRate(int baudRate) {
        mBaudRate = baudRate;
    }

    public void setComPort(byte comPort) {
        mComPort = comPort;
    }

    public void setProtocol(byte protocol) {
        mProtocol = protocol;
    }

    public void setRotateSpeed(short rotateSpeed) {
        mRotateSpeed = rotateSpeed;
    }

    public void setZoomSpeed(short zoomSpeed) {
        mZoomSpeed = zoomSpeed;
    }

    public CameraControlConfig() {
        _ResetAll();
    }

    /**
     * Equivalent to the no-argument constructor followed by merge(serialConfig); flag bits 1, 2,
     * 4, 8, 16 and 32 each guard one of the six fields.
     */
    public CameraControlConfig(SerialConfig serialConfig) {
        _ResetAll();
        if (!serialConfig.isFieldUnset(1L)) {
            setAddress(serialConfig.getStopBits());
        }
        if (!serialConfig.isFieldUnset(2L)) {
            setProtocol(serialConfig.getParityMode());
        }
        if (!serialConfig.isFieldUnset(4L)) {
            setComPort(serialConfig.getDataBits());
        }
        if (!serialConfig.isFieldUnset(8L)) {
            setBaudRate(serialConfig.getBaudRate());
        }
        if (!serialConfig.isFieldUnset(16L)) {
            setRotateSpeed(serialConfig.getReadTimeout());
        }
        if (!serialConfig.isFieldUnset(32L)) {
            setZoomSpeed(serialConfig.getWriteTimeout());
        }
    }
}
