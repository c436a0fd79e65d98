/*
 * Converts between ints and the lowercase hex text used in device commands: multi-byte values
 * become little-endian lists of two-digit byte strings, and fromHEX parses such lists back.
 */
package jp.co.galbevel.myapplicationgl2.usb;

import java.util.ArrayList;
import java.util.List;

public class ConvertUtil {

    /**
     * Low byte first, e.g. 0x12345678 gives 78, 56, 34, 12; the byte casts select the two-digit
     * overload.
     */
    public static List<String> M32(int value) {
        List<String> result = new ArrayList<>();
        result.add(ToHEX((byte) (value & 0xff)));
        result.add(ToHEX((byte) ((value >> 8) & 0xff)));
        result.add(ToHEX((byte) ((value >> 16) & 0xff)));
        result.add(ToHEX((byte) ((value >> 24) & 0xff)));
        return result;
    }

    public static List<String> M16(int value) {
        List<String> result = new ArrayList<>();
        result.add(ToHEX((byte) (value & 0xff)));
        result.add(ToHEX((byte) ((value >> 8) & 0xff)));
        return result;
    }

    //1byteはHEX2文字にする
    public static String ToHEX(byte val) {
        // A negative byte sign-extends, e.g. (byte)0xAB becomes ffffffab, and only the last two
        // digits, ab, are kept.
        return ToHEX(val, 2);
    }

    //2byteはHEX4文字にする
    public static String ToHEX(int val) {
        return ToHEX(val, 4);
    }

    //桁数はdigitの数値に従う
    //桁数が足りなければ補い、桁数が多い場合は下位の桁をdigit桁取得する
    public static String ToHEX(int val, int digit) {
        String ret;
        ret = Integer.toHexString(val);
        // Pads with leading zeros, e.g. ToHEX(108, 4) turns 6c into 006c.
        if (ret.length() < digit) {
            int cnt = digit - ret.length();
            while (cnt-- > 0) {
                ret = "0" + ret;
            }
        } else if (ret.length() > digit) {
            // Keeps the low digits, e.g. ToHEX(0x12345, 4) gives 2345.
            ret = ret.substring(ret.length() - digit);
        }
        return ret;
    }

    public static int fromHEX(String input) {
        return Integer.parseInt(input, 16);
    }

    public static int fromHEX(String[] input) {
        int ret = 0;
        int shift = 0;
        // The first entry is the lowest byte, matching the order M32 and M16 produce.
        for (String v : input) {
            ret |= fromHEX(v) << shift;
            shift += 8;
        }
        return ret;
    }


    /**
     * For a non-negative value this sets bit 31 on top of it.
     */
    public static int toRelativeAddr(int val) {
        int rel = 1 << 31;
        if (val < 0)
            rel = 1 << 30;

        rel |= val;
        return rel;
    }
}
