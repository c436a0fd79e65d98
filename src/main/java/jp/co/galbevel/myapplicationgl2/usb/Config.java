package jp.co.galbevel.myapplicationgl2.usb;

public class Config {

    public static int VendoerId = 4292; // usb vendor id
    public static int ProductId = 60000; // product id
    public static int ConnectorSize = 30; // コネクタサイズ
    /**
     * Counts and sizes read by the rest of the app, left mutable as statics.
     */
    public static int VariableCount = 5; // 変数の数
}
