/*
 * Holds the board's RAM and ROM layout as plain address constants, which DeviceManager turns into
 * hex command addresses, plus the status and control values exchanged through those registers. Its
 * two static fields, a next block start inside the executable range and 128 used flags for value
 * addresses, are shared by all callers and restored by reset.
 */
package jp.co.galbevel.myapplicationgl2.usb;

public class MemMap {

    public static final int RAM_START    = 0x0000;
    public static final int RAM_SIZE     = 0x0800;

    public static final int MU16_FIRMREV = RAM_START + 16;

    public static final int MAX_LOOP_NUM = 100;

    public static final int CYCLE_HZ = 100;

    /**
     * 0x0800 / 2 = 0x0400, or 1024 bytes, which is the size of EXE_START..EXE_END and the largest
     * copy transToROM accepts.
     */
    public static final int MAX_BIN_RAM_SIZE = RAM_SIZE / 2;

    /*
    USB
     */
    public static final int MU8_MNAME = RAM_START + 32; //モータボードの名称(目的)
    /**
     * Same address as MU8_MNAME, 32.
     */
    public static final int MU8_ERRSTR_N = MU8_MNAME;
    public static final int MU16_AN0 = RAM_START + 160; //USBモータボードからのAD値
    public static final int MU16_AN1 = RAM_START + 162;
    public static final int MU16_AN2 = RAM_START + 164;
    public static final int MU16_AN3 = RAM_START + 166;
    public static final int MU16_M_VI = RAM_START + 174; //モータ駆動電流
    public static final int MU8_USB_VBUS = RAM_START + 144;
    public static final int MU32_TRIPTIME = RAM_START + 128; //トリップサイクル数
    public static final int MU32_RANDOM = RAM_START + 132; //乱数を書き込む
    public static final int MU8_ERRSTR = RAM_START + 384;
    //基板BUSY関連
    public static final int MU8_FW_CTRL = 108; //0,1,2,3:none,start,busy,err
    public static final int MU32_ERRADR = 380;

    public static final int MS8_LED1OUT = RAM_START + 207;
    public static final int MU8_BZVOL = RAM_START + 205;
    public static final int MU8_BZTONE = RAM_START + 206;
    public static final int INPUT_PORT_NUM = 4; //入力ポートの数
    public static final int OUTPUT_PORT_NUM = 3;
    /**
     * These are three consecutive bytes at 192 to 194, and stopCode zeroes four bytes starting
     * from 192.
     */
    public static final int MS8_M0OUT = RAM_START + 192;
    public static final int MS8_M1OUT = RAM_START + 193;
    public static final int MS8_M2OUT = RAM_START + 194;
    public static final int VOL_POWER_ON = RAM_START + 310; //初回起動時電圧

    /**
     * FW_DADR, FW_SADR and FW_SIZE are contiguous 32-bit registers at 96, 100 and 104, written
     * little-endian before FW_CTRL at 108.
     */
    public static final int MU32_FW_DADR = RAM_START + 96;
    public static final int MU32_FW_SADR = RAM_START + 100;
    public static final int MU32_FW_SIZE = RAM_START + 104;
    public static final int MU32_EXECADR = RAM_START + 508; //マイコンプログラム先頭アドレス
    public static final int MU8_EXECCTRL = RAM_START + 507;

    // communication
    public static final int FW_NONE = 0;
    /**
     * transToROM writes FW_START to FW_CTRL; its polling stops on FW_NONE or FW_ERR and continues
     * on other values.
     */
    public static final int FW_START = 1;
    public static final int FW_BUSY = 2;
    public static final int FW_ERR = 3;

    public static final int EXEC_NONE = 0;
    /**
     * EXEC_START is the only value here that DeviceManager writes to MU8_EXECCTRL.
     */
    public static final int EXEC_START = 1;
    public static final int EXEC_INEXEC = 2;
    public static final int EXEC_INWAIT = 3;
    public static final int EXEC_STOP = 4;

    /*
     * rom section
     */
    public static final int EXE_START = 0x0400;
    /**
     * Runs to the last RAM byte, 0x07FF, so it covers the upper half of RAM.
     */
    public static final int EXE_END = 0x07FF;

    public static final int VAL_START = 0x0200;
    public static final int VAL_MAX   = 128;

    public static final int ROM_START = 0x3000;
    /**
     * ROM spans 0x3000 to 0x5FFF.
     */
    public static final int ROM_SIZE = 0x3000;


    public static final int MAX_BIN_ROM_SIZE = ROM_SIZE;
    public static final int MAX_BIN_SIZE = ROM_SIZE;

    private static int nextBlockStart = EXE_START;
    private static boolean[] usedValueAddr = new boolean[VAL_MAX];

    /**
     * Restores the next block start to EXE_START and clears all 128 flags.
     */
    public static void reset() {
        nextBlockStart = MemMap.EXE_START;
        for (int i = 0; i < VAL_MAX; i++) {
            usedValueAddr[i] = false;
        }

    }

}
