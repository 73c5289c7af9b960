/*
 * Chooses a native texture pixel format code for the device, once, when the class loads. The first
 * static block maps system-property enhancement flags to a board type. The second reads that board
 * type and DeviceCapabilities to choose an NV12 variant, then YV12, then the default. The blocks
 * must stay in this order because the second reads boardType. getNativePixelFormat returns the
 * stored code.
 */
package com.amazon.gallery.thor.device;

import android.os.SystemProperties;

import com.amazon.android.util.DeviceCapabilities;
import com.amazon.gallery.foundation.utils.log.GLogger;

public class DeviceDetector {
    private static final String TAG = DeviceDetector.class.getName();
    private static Boards  boardType;

    static {
        // The flags are tested in this order, so if several are set, TI wins over QCOM and QCOM
        // wins over MTK.
        if (SystemProperties.OMAP_ENHANCEMENT) {
            DeviceDetector.boardType = Boards.TI;
        } else if (SystemProperties.MSM_ENHANCEMENT) {
            DeviceDetector.boardType = Boards.QCOM;
        } else if (SystemProperties.MTK_ENHANCEMENT) {
            DeviceDetector.boardType = Boards.MTK;
        } else {
            DeviceDetector.boardType = Boards.UNKNOWN;
            GLogger.e(TAG, "Unsupported board");
        }
    }

    /*****
     *
     *  Detect the native texture stream format: a board specific NV12
     *  format if available, otherwise YV12, otherwise the default RGBX_8888.
     *
     *  Values: 0 = DEFAULT RGBX_8888, 1 = YV12, 2 = NV12_TI, 3 = NV12_QCOM,
     *  4 = NV12_MTK.
     *
     *****/
    private static final int pixelFormat;
    static {
        int format = 0;

        if (DeviceCapabilities.isNV12Supported()) {
            switch (DeviceDetector.boardType) {
                case TI:
                    GLogger.i(TAG, "NativeTexture: Use NV12_TI");
                    format = 2;
                    break;
                case QCOM:
                    GLogger.i(TAG, "NativeTexture: Use NV12_QCOM");
                    format = 3;
                    break;
                case MTK:
                    GLogger.i(TAG, "NativeTexture: Use NV12_MTK");
                    format = 4;
                    break;
                // On an UNKNOWN board the format stays 0, so the YV12 check below still runs.
                default:
                    GLogger.e(TAG, "Board claims to support NV12,  but we don't know, please file a bug");
                    break;
            }
        }
        // Also reached when NV12 is supported but the board is unknown; for example, an UNKNOWN
        // board with YV12 support ends with 1.
        if (format == 0) {
            if (DeviceCapabilities.isYV12Supported()) {
                GLogger.i(TAG, "NativeTexture: Use YV12");
                format = 1;
            } else {
                GLogger.i(TAG, "NativeTexture: Use DEFAULT RGBX_8888");
            }
        }
        pixelFormat = format;
    }

    public static int getNativePixelFormat() {
        return pixelFormat;
    }

    private enum Boards {
        TI,
        QCOM,
        MTK,
        UNKNOWN
    }
}
