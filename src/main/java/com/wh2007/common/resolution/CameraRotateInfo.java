package com.wh2007.common.resolution;

import java.io.Serializable;

/**
 * The base rotation chosen for one camera (id and type), saved in the preferences under the key
 * camera id followed by camera type.
 */
public class CameraRotateInfo implements Serializable {

    private int cameraID;
    private int cameraType;
    private int baseRotate;

    public void setCameraID(int cameraID) {
        this.cameraID = cameraID;
    }

    public void setCameraType(int cameraType) {
        this.cameraType = cameraType;
    }

    public int getBaseRotate() {
        return baseRotate;
    }

    public void setBaseRotate(int baseRotate) {
        this.baseRotate = baseRotate;
    }
}
