// Stand-in for the zxing library's scanner settings (the library is not served by any registry).
package com.yzq.zxinglibrary.bean;

import java.io.Serializable;

public class ZxingConfig implements Serializable {
    private boolean playBeep;
    private boolean shake;
    private boolean decodeBarCode;
    private boolean fullScreenScan;

    public void setPlayBeep(boolean playBeep) { this.playBeep = playBeep; }

    public void setShake(boolean shake) { this.shake = shake; }

    public void setDecodeBarCode(boolean decodeBarCode) { this.decodeBarCode = decodeBarCode; }

    public void setFullScreenScan(boolean fullScreenScan) { this.fullScreenScan = fullScreenScan; }
}
