/*
 * Immutable settings for a block template: child limit, top, bottom and no-dead flags, icon UV and
 * a base size.
 */
package jp.co.galbevel.myapplicationgl2;

import android.graphics.RectF;

import org.jbox2d.common.Vec2;

public class BlockTempleteParams {
    public final int MAXCHILD;
    public final boolean isTop;
    public final boolean isBottom;
    public final boolean isNoDead;
    public final Vec2 BaseWidth;
    public final RectF iconUv;

    public BlockTempleteParams(int maxchild, boolean isbottom, boolean istop, boolean isnodead, Vec2 size, RectF iconUv) {
        MAXCHILD = maxchild;
        isBottom = isbottom;
        isTop = istop;
        isNoDead = isnodead;
        // BaseWidth holds width in x and height in y. A null size uses 90% of the default width
        // and half the default height. Both paths add half the scaled frame width to x.
        if (size == null) {
            BaseWidth = new Vec2(BodySprite.DEFAULT_BLOCK_WIDTH * 0.9f + ((BodySprite.BLOCK_FRAME_W / BodySprite.RATIO) / 2f), BodySprite.DEFAULT_BLOCK_HEIGHT / 2f);
        } else {
            BaseWidth = new Vec2(size.x + ((BodySprite.BLOCK_FRAME_W / BodySprite.RATIO) / 2f), size.y);
        }
        this.iconUv = iconUv;
    }
}
