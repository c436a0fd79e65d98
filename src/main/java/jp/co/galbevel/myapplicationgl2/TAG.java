/*
 * Fixed string tags naming the block button kinds and the hammer mode; UndoBuffer's default type
 * is the start tag.
 */
package jp.co.galbevel.myapplicationgl2;

public class TAG {
    public static String BTN_START_TAG = "btn_start";
    public static String BTN_OUTPUT_TAG = "btn_output";
    public static String BTN_WAIT_TAG = "btn_wait";
    public static String BTN_LOOP_TAG = "btn_loop";
    public static String BTN_IF_TAG = "btn_if";
    public static String BTN_IFLOOP_TAG = "btn_ifloop";
    public static String BTN_END_TAG = "btn_end";

    public static String HUMMMER_MODE_TAG = "btn_hummer";

}
