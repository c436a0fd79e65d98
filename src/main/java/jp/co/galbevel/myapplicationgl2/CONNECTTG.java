/*
 * Pairs a connection kind (none, next or child) with a child slot index.
 */
package jp.co.galbevel.myapplicationgl2;

public class CONNECTTG {
    public CONNECT_TARGET type;
    public int childNum;

    public CONNECTTG(CONNECT_TARGET tp, int child) {
        type = tp;
        childNum = child;
    }

    public enum CONNECT_TARGET {
        NONE,
        NEXT,
        CHILD
    }
}
