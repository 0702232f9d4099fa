/*
 * Parses a 37-byte device reply into software version, production time, serial number and hardware
 * version. The reply qualifies only if byte 4 equals the first byte of CommandCodes.cmdG and byte
 * 5 is 0xaa. Any other input returns an object with empty strings and a timestamp of 0. The parsed
 * fields also feed the device log through getDevInfo.
 */
package mate.steel.com.t620.bean;

import android.text.TextUtils;

import mate.steel.com.t620.utils.CommandCodes;
import mate.steel.com.t620.utils.CommonUtils;
import mate.steel.com.t620.utils.LogUtils2;

/**
 * 设备信息
 */
public class DeviceInfo implements LogUtils2.DeviceInfoProvider {
    public String softVersion = "";
    public String productionTime = "";
    private long timestamp;
    public String devSn = "";
    public String hardwareVersion = "";

    /**
     * 得到设备的信息：如软件版本
     */
    public static DeviceInfo getDeviceInfo(byte[] frame) {
        DeviceInfo deviceInfo = new DeviceInfo();
        if (frame != null && frame.length == 37) {
            if (frame[4] == CommandCodes.cmdG[0] && frame[5] == (byte) 0xaa) {
                // 从第6字节开始的30字节数据
                byte[] back = new byte[30];
                // Bytes 6–35 form the payload. Payload bytes 0–1 hold the software version, 2–11
                // the time, 12–27 the serial and 28–29 the hardware version. A leading 0xff leaves
                // a version empty.
                System.arraycopy(frame, 6, back, 0, back.length);
                // 软件版本号(2字节)
                if (back[0] != (byte) 0xff)
                    deviceInfo.softVersion = CommonUtils.byteToHex(back[0], false) + "." + CommonUtils.byteToHex(back[1], true);

                // 生产时间
                String productionTimeRaw = getHexString(back, 2, 12);
                // Long.parseLong reads the hex text as a decimal number. It succeeds only if every
                // digit is 0–9, and any other digit throws NumberFormatException out of
                // getDeviceInfo.
                if (!TextUtils.isEmpty(productionTimeRaw)) {
                    deviceInfo.timestamp = Long.parseLong(productionTimeRaw);
                    deviceInfo.productionTime = "" + deviceInfo.timestamp;
                }
                // 设备序列号(16字节)，遇到0xff结束
                String serialRaw = getHexString(back, 12, 28);
                if (!TextUtils.isEmpty(serialRaw)) deviceInfo.devSn = serialRaw;
                // 硬件版本号(2字节)
                if (back[28] != (byte) 0xff)
                    deviceInfo.hardwareVersion = CommonUtils.byteToHex(back[28], false) + "." + CommonUtils.byteToHex(back[29], true);
            }
        }
        return deviceInfo;
    }

    private static String getHexString(byte[] back, int start, int end) {
        StringBuilder sb = new StringBuilder();
        // Bad bounds, including a start of 0, produce an empty string. Reading stops at the first
        // 0xff byte, so padding ends the value.
        if (back != null && start > 0 && start < end && end <= back.length) {
            for (int i = start; i < end; i++) {
                if (back[i] != (byte) 0xff) {
                    sb.append(CommonUtils.byteToHex(back[i], true));
                } else {
                    break;
                }
            }
        }

        // 去除最后一个，未填满F（如：F)
        String hex = sb.toString();
        // Only one trailing F is dropped, so "123F" becomes "123".
        if (hex.endsWith("F")) hex = hex.substring(0, sb.length() - 1);

        return hex;
    }

    /**
     * ########以下用于设备日志########
     */
    @Override
    public String getDevInfo() {
        // Produces "sn(…),softVersion(…),hardwareVersion(…)"; fields that were never parsed appear
        // as empty brackets.
        return "sn(" + devSn + ")," +
                "softVersion(" + softVersion + ")," +
                "hardwareVersion(" + hardwareVersion + ")";
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "softVersion='" + softVersion + '\'' +
                ", productionTime='" + productionTime + '\'' +
                ", timestamp=" + timestamp +
                ", devSn='" + devSn + '\'' +
                ", hardwareVersion='" + hardwareVersion + '\'' +
                '}';
    }

}
