/*
 * Joins one block's JBox2D bodies to the sprites that draw it. The constructor looks up a template
 * by tag and creates an upper dynamic body. For templates with child slots it also creates a lower
 * body tied to the upper one by a prismatic joint. Blocks are chained by distance joints: next and
 * the child[] entries belong to the upper block, and pre is the same joint as seen from the lower
 * block; ConnectToChild and DisconnectFromChild keep both ends in step with the world. setBoxScale
 * resizes fixtures and clears the vertex caches, drawSprite turns current body positions into
 * Vertex_struct quads each frame, and setDeadFlag, stepDead and RemoveMyself run the fade-out and
 * teardown.
 */
package jp.co.galbevel.myapplicationgl2;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.joints.DistanceJoint;
import org.jbox2d.dynamics.joints.DistanceJointDef;
import org.jbox2d.dynamics.joints.PrismaticJoint;
import org.jbox2d.dynamics.joints.PrismaticJointDef;

public class BodySprite {
    /**
     * Pixels per physics unit: world lengths are multiplied by RATIO, and by the camera scale, to
     * get screen pixels.
     */
    public static float RATIO = 30.0f;
    public static float DEFAULT_BLOCK_WIDTH = 6.0f;
    public static float DEFAULT_BLOCK_HEIGHT = 5.0f;
    /**
     * CONNECTOR_SIZE expressed in world units (20 / 30 ≈ 0.667); added to every fixture
     * half-extent and removed again by getVertices, so the drawn block is smaller than its
     * collision box.
     */
    public static float WORLD_CONNECTOR_SIZE = 20.0f / 30.0f;
    public static float CONNECTOR_SIZE = 20.0f;
    public static float ARROW_SCALE_RATE = 0.85f;
    /**
     * Half-width of the threshold gauge in pixels: 6 * 1.5 * 30 / 2 = 135.
     */
    public static float SEESAW_GAGE_WIDTH = DEFAULT_BLOCK_WIDTH * 1.5f * RATIO / 2.0f;
    /**
     * Half-height of the gauge in pixels: 40 * 0.75 / 2 = 15.
     */
    public static float SEESAW_GAGE_HEIGHT = 40.0f * 0.75f / 2.0f;
    /**
     * Multiplied into the alpha of unconnected connectors; at 1.0 it leaves their alpha as it is.
     */
    public static float DISCONNECT_ALPHA = 1.0f;
    /**
     * Pixel side of the corner and edge pieces of the nine-piece frame.
     */
    public static float BLOCK_FRAME_W = 40.0f;
    /**
     * Pixel coordinates in the skin texture of the two frame source areas (edge and round
     * variants), which share the same top and bottom; FRAMW_WIDTH is the corner size in that
     * texture.
     */
    static float FRAME_LEFT_EDGE = 23.0f;
    static float FRAME_RIGHT_EDGE = 173.0f;
    static float FRAME_TOP = 501.0f;
    static float FRAME_BOTTOM = 651.0f;
    static float FRAMW_WIDTH = 50.0f;
    static float FRAME_LEFT_ROUND = 207.0f;
    static float FRAME_RIGHT_ROUND = 357.0f;
    /**
     * Size of the skin texture; every UV rectangle divides pixel coordinates by these to get 0..1
     * values.
     */
    public static float MAINICONSKIN_W = 1280.0f;
    public static float MAINICONSKIN_H = 1280.0f;
    /**
     * Nine UV rectangles each, built in the static block: indices 0–2 are the first texture row, 3
     * and 4 the sides, 5–7 the last row and 8 the middle.
     */
    private static RectF[] uvRectEdge;
    private static RectF[] uvRectRound;
    public static RectF jointUV_connect;
    public static RectF jointUV_disconnect;
    public static float TH_SPIN_SIZE = 60.0f;
    /**
     * Density of the upper fixture; the lower body uses a fixed 0.05.
     */
    public static float BLOCK_DENSITY = 0.5f;
    /**
     * Frames of fade after setDeadFlag: with 10, stepDead first returns true on its 11th call.
     */
    public static int DEAT_TIME = 10;
    /**
     * Tint sets filled by the static block. drawSprite starts from DONOT, uses DO for group 0,
     * DRAGING while collisionIgnore is set and SEL while isTouchBanner is set; later checks win.
     */
    public static float DO_R;
    public static float DO_G;
    public static float DO_B;
    public static float DONOT_R;
    public static float DONOT_G;
    public static float DONOT_B;
    public static float SEL_R;
    public static float SEL_G;
    public static float SEL_B;
    public static float DRAGING_R;
    public static float DRAGING_G;
    public static float DRAGING_B;
    /**
     * When non-null, turns on the threshold gauge and the step rounding in getTHParam.
     */
    public InputParams.SensorParam THParamDiv;
    /**
     * Key handed to THParamDiv to read the live input value; null hides the live marker on the
     * gauge.
     */
    public Integer THParamPointer;
    public Vec2 bodyRect;
    /**
     * Copied from the template in the constructor. isBottom blocks refuse ConnectToChild and draw
     * no outgoing connector; isNoDead blocks ignore setDeadFlag.
     */
    public final boolean isBottom;
    public final boolean isTop;
    public final boolean isNoDead;
    /**
     * Threshold in 0..1, 0.5 by default; drawn through getTHParam.
     */
    public float THParam;
    /**
     * Drawn left to right in array order; null or disabled entries are skipped both here and in
     * getBlockMinLength.
     */
    public Slot[] slots;
    public Slot[] outputSlot;
    /**
     * For down-side-slot blocks, selects the side of the loop arrow (false: order 0, left; true:
     * order 1, right) and mirrors the outgoing connector to the other side.
     */
    public boolean useOutFalse;
    /**
     * True only for the loop tags; those blocks draw slots and gauge on the lower body and the
     * second icon on the upper one.
     */
    public final boolean isDownSideSlot;
    /**
     * Draws the block translucent (0.4) in the dragging tint and its connectors at 0.2 alpha.
     */
    boolean collisionIgnore;
    /**
     * Highlight flag: with the matching connect target it tints the frame red and the matching
     * connector yellow.
     */
    boolean isCol;
    boolean isTouchBanner;
    /**
     * One joint per child slot, sized MAXCHILD; an empty slot is null. Each joint runs from this
     * bodyUp to the child's bodyUp.
     */
    public DistanceJoint[] child;
    /**
     * When set for a slot, the connector on the lower body for that slot is not drawn.
     */
    public boolean[] childEnd;
    public int maxBlockCount;
    public ChildRectClass[] childRectClasses;
    /**
     * One reusable nine-piece frame, repositioned for the upper body and then again for the lower
     * body on every draw.
     */
    Sprite[] frameSprite;
    Sprite icon;
    Sprite jointSprite;
    /**
     * Created only when the template has child slots; null otherwise, which many branches in
     * drawSprite test for.
     */
    public Body bodyDown;
    public Body bodyUp;
    /**
     * Prismatic joint holding bodyDown under bodyUp; replaced by ConnectUpdown.
     */
    public PrismaticJoint updown;
    public Sprite trueSprite;
    public Sprite falseSprite;
    public Sprite THSprite;
    public Sprite arrowRound;
    public Sprite arrowBar;
    /**
     * Joint from this block's lower body (or upper body when there is none) to the following
     * block's bodyUp.
     */
    public DistanceJoint next;
    /**
     * The joint arriving at this bodyUp from the block above; the same object as that block's next
     * or one of its child entries.
     */
    public DistanceJoint pre;
    /**
     * Half-width in world units used by getGroupRangeScreen when the block has no child slots.
     */
    public Vec2 groupRange;
    public int dead_cnt;
    /**
     * Cached vertices from getVertices; setBoxScale sets them back to null after resizing a
     * fixture.
     */
    private Vec2[] _vertexesUp;
    private Vec2[] _vertexesDown;
    private Sprite debugArea;
    private PointF upsideBannerPos;
    private PointF downsideBannerPos;
    /**
     * Cache for getBlockMinLength; any negative value means it must be computed.
     */
    private float _sw;
    /**
     * group 0 selects the DO tint; layer 0 or below keeps the outgoing connector visible even when
     * next is null.
     */
    private int group;
    private int layer;
    private int blockID;
    /**
     * isBreaking marks the fade-out as started; isDead is set when the count reaches zero.
     */
    private boolean isBreaking;
    private boolean isDead;

    public boolean isDead() {
        return this.isDead;
    }

    public void setBlockID(int value) {
        this.blockID = value;
    }

    public int getBlockID() {
        return this.blockID;
    }

    /**
     * Group and layer are always set together.
     */
    public void setGroup(int id, int layer) {
        this.group = id;
        this.layer = layer;
    }

    public int getLayer() {
        return this.layer;
    }

    public int getGroup() {
        return this.group;
    }

    /**
     * Starts the fade only once: returns true on the first call, false for isNoDead blocks and on
     * any repeat, and a repeat does not restart the count.
     */
    public boolean setDeadFlag() {
        if(this.isNoDead){
            return false;
        }
        if(isBreaking){
            return false;
        }
        this.isBreaking = true;
        this.dead_cnt = DEAT_TIME;
        return true;
    }

    /**
     * Meant to be called once per tick. Before setDeadFlag it always returns false. Once the count
     * reaches zero it sets isDead and returns true on that call and every later one, because the
     * count stays at zero.
     */
    public boolean stepDead() {
        if (this.isBreaking) {
            if (dead_cnt <= 0) {
                this.isDead = true;
                return true;
            }
            dead_cnt--;
        }
        return false;
    }


    /**
     * Replacing an existing joint goes through DisconnectFromChild, so the old target's pre and
     * this block's slot are cleared before the new joint is made.
     */
    private DistanceJoint ConnectJoint(DistanceJoint joint, Body body1, Body body2, World world) {
        if (joint != null) {
            DisconnectFromChild(joint, world);
        }
        DistanceJointDef distanceJointDef = new DistanceJointDef();
        // Both anchors are the world origin, which initialize turns into each body's local frame,
        // so the zero-length joint holds the two bodies at the offset they had when connected.
        distanceJointDef.initialize(body1, body2, new Vec2(), new Vec2());
        // Joined blocks do not collide with each other.
        distanceJointDef.collideConnected = false;
        distanceJointDef.dampingRatio = 1.0f;
        distanceJointDef.length = 0.0f;
        return (DistanceJoint) world.createJoint(distanceJointDef);
    }

    /**
     * The joint's body A belongs to the upper block (bodyPre) and body B to the lower block
     * (bodyA). The upper block's reference is found by comparing against the lower block's pre, so
     * pre must be this joint when this is called.
     */
    public void DisconnectFromChild(DistanceJoint joint, World world) {
        if (joint != null) {
            BodySprite bodyA = (BodySprite) joint.getBodyB().getUserData();
            BodySprite bodyPre = (BodySprite) joint.getBodyA().getUserData();
            if (bodyA != null && bodyPre != null) {
                // The next slot is checked first; otherwise the first child entry holding the same
                // joint is cleared.
                if (bodyA.pre.equals(bodyPre.next)) {
                    bodyPre.next = null;
                } else if (bodyPre.child != null) {
                    if (bodyPre.child.length > 0) {
                        for (int i = 0; i < bodyPre.child.length; i++) {
                            if (bodyA.pre.equals(bodyPre.child[i])) {
                                bodyPre.child[i] = null;
                                break;
                            }
                        }
                    }
                }
            }
            if (bodyA != null) {
                bodyA.pre = null;
            }
            // The joint is destroyed after the references are cleared, so neither block keeps a
            // destroyed joint.
            world.destroyJoint(joint);
        }
    }

    /**
     * Follows next joints recursively through each body B's user data and returns the last block
     * in the chain; recursion depth equals the chain length.
     */
    public BodySprite getEndBodySprite(BodySprite bodyPre) {
        if (bodyPre.next != null) {
            return getEndBodySprite((BodySprite) bodyPre.next.getBodyB().getUserData());
        }
        return bodyPre;
    }

    /**
     * Attaches bodySprite as a child in slot childNum (fromChild) or as next, and returns the
     * block that was there before, or null. Bottom blocks return null at once. A childNum outside
     * the array changes nothing, and a null bodySprite returns the old block without detaching it.
     */
    public BodySprite ConnectToChild(BodySprite bodySprite, World world, boolean fromChild, int childNum) {
        if (isBottom) {
            return null;
        }
        BodySprite returnSprite = null;
        if (fromChild) {
            // Child joints start from bodyUp even on blocks that have a lower body.
            if (childNum < this.child.length) {
                if (this.child[childNum] != null) {
                    returnSprite = (BodySprite) this.child[childNum].getBodyB().getUserData();
                }
                if (this.bodyUp != null && bodySprite != null) {
                    this.child[childNum] = ConnectJoint(this.child[childNum], this.bodyUp, bodySprite.bodyUp, world);
                    bodySprite.pre = this.child[childNum];
                }
            }
        } else {
            // next starts from the lower body when there is one, so following blocks hang below a
            // block's lower part.
            Body connectBody = bodyUp;
            if (bodyDown != null) {
                connectBody = bodyDown;
            }
            if (next != null) {
                returnSprite = (BodySprite) next.getBodyB().getUserData();
            }
            if (connectBody != null && bodySprite != null) {
                // ConnectJoint clears this.next through DisconnectFromChild before the new joint
                // is stored here, and the new block's pre points at the same joint.
                this.next = ConnectJoint(this.next, connectBody, bodySprite.bodyUp, world);
                bodySprite.pre = this.next;
            }
        }
        return returnSprite;
    }

    /**
     * Returns the threshold value to draw, rounded to the divisor steps and clamped to 0..1.
     * Without a divisor the raw THParam is returned; a zero divisor, or a locked divisor when
     * ignore is false, yields the midpoint 0.5; a divisor of 1 returns THorg unrounded.
     */
    public float getTHParam(float THorg, boolean ignore) {
        //0~1の間に丸める
        if (THParamDiv != null) {
            // A zero divisor would mean dividing by zero in the step size below, so it returns
            // before that.
            if (THParamDiv.div == 0 || (!THParamDiv.enableChange && !ignore)) {
                return 0.5f;
            }
        } else {
            return THParam;
        }
        if (THParamDiv.div == 1) {
            return THorg;
        }
        // Step size 1/div; e.g. div 4 and THorg 0.6 gives 0.25 * round(2.4) = 0.5.
        float div = 1.0f / THParamDiv.div;
        float retValue = div * Math.round(THorg / div);
        // Rounding alone cannot push a value outside 0..1 when THorg is in range; the clamp covers
        // inputs that are not.
        if (retValue < 0) {
            retValue = 0;
        } else if (retValue > 1) {
            retValue = 1;
        }
        return retValue;
    }

    /**
     * setAsBox orders the corners (-hx,-hy), (hx,-hy), (hx,hy), (-hx,hy), so each corner is moved
     * inward by WORLD_CONNECTOR_SIZE. Corner 2 then holds the positive half-extents of the visible
     * block; e.g. a box built from 12 x 2.5 returns (12, 2.5) there.
     */
    private Vec2[] getVertices(Body body) {
        PolygonShape polygonShape = (PolygonShape) body.getFixtureList().getShape();
        Vec2[] vertices = polygonShape.getVertices();
        return new Vec2[]{
                new Vec2(vertices[0].x + WORLD_CONNECTOR_SIZE, vertices[0].y + WORLD_CONNECTOR_SIZE),
                new Vec2(vertices[1].x - WORLD_CONNECTOR_SIZE, vertices[1].y + WORLD_CONNECTOR_SIZE),
                new Vec2(vertices[2].x - WORLD_CONNECTOR_SIZE, vertices[2].y - WORLD_CONNECTOR_SIZE),
                new Vec2(vertices[3].x + WORLD_CONNECTOR_SIZE, vertices[3].y - WORLD_CONNECTOR_SIZE)
        };
    }

    /**
     * Computed once per fixture size and copied on return, so callers may change the result
     * without touching the cache.
     */
    public Vec2[] getVerticesUp() {
        if (_vertexesUp == null) {
            _vertexesUp = getVertices(this.bodyUp);
        }
        Vec2[] ret = new Vec2[_vertexesUp.length];
        for (int i = 0; i < _vertexesUp.length; i++) {
            ret[i] = new Vec2(_vertexesUp[i]);
        }
        return ret;
    }

    /**
     * Same as getVerticesUp for the lower body; only valid when bodyDown exists.
     */
    public Vec2[] getVerticesDown() {
        if (_vertexesDown == null) {
            _vertexesDown = getVertices(this.bodyDown);
        }
        Vec2[] ret = new Vec2[_vertexesDown.length];
        for (int i = 0; i < _vertexesDown.length; i++) {
            ret[i] = new Vec2(_vertexesDown[i]);
        }
        return ret;
    }

    /**
     * Any old joint is destroyed first, so only one updown joint exists at a time.
     */
    public void ConnectUpdown(World world, Body upBody) {
        if (this.updown != null) {
            world.destroyJoint(this.updown);
        }
        PrismaticJointDef prismaticJointDef = new PrismaticJointDef();
        // Motion is restricted to the vertical axis (0,1); the anchor is passed as a world point
        // just above the origin.
        prismaticJointDef.initialize(upBody, this.bodyDown, new Vec2(0, WORLD_CONNECTOR_SIZE + 0.5f), new Vec2(0, 1));
        // Limits are enabled with the lower translation at zero.
        prismaticJointDef.lowerTranslation = 0.0f;
        prismaticJointDef.enableLimit = true;
        prismaticJointDef.collideConnected = false;
        prismaticJointDef.maxMotorForce = 20;
        this.updown = (PrismaticJoint) world.createJoint(prismaticJointDef);
    }

    public BodySprite(String tag, Vec2 vec2, World world) {
        this.isBreaking = false;
        this.isDead = false;
        this.THParam = 0.5f;
        this.useOutFalse = false;
        this.collisionIgnore = false;
        this.isCol = false;
        this.isTouchBanner = false;
        // Empty arrays first; they are replaced with MAXCHILD-sized arrays once the template is
        // known.
        this.child = new DistanceJoint[0];
        this.childEnd = new boolean[0];
        this.childRectClasses = new ChildRectClass[0];
        this.maxBlockCount = 0;
        this.frameSprite = new Sprite[9];
        this.bodyRect = new Vec2();
        this._sw = -1.0f;
        this.tag = tag;
        // The tag must be a key of BLOCKTEMPLETE; otherwise templeteBlock is null and the first
        // use of its BaseWidth throws.
        this.templeteBlock = BLOCKTEMPLETE.get(tag);
        this.isDownSideSlot = this.tag.contentEquals(TAG.BTN_IFLOOP_TAG) || this.tag.contentEquals(TAG.BTN_LOOP_TAG);

        PolygonShape polygonShape = new PolygonShape();
        // The box is padded by WORLD_CONNECTOR_SIZE on each side, which getVertices removes again
        // when drawing.
        polygonShape.setAsBox(this.templeteBlock.BaseWidth.x + WORLD_CONNECTOR_SIZE, this.templeteBlock.BaseWidth.y + WORLD_CONNECTOR_SIZE);

        BodyDef bodyDef = new BodyDef();
        bodyDef.fixedRotation = true;
        bodyDef.type = BodyType.DYNAMIC;
        bodyDef.allowSleep = true;
        bodyDef.bullet = false;
        bodyDef.position.set(vec2);
        bodyUp = world.createBody(bodyDef);
        // User data links the body back to this block; DisconnectFromChild and getEndBodySprite
        // depend on it.
        bodyUp.setUserData(this);
        bodyUp.createFixture(polygonShape, BLOCK_DENSITY);
        bodyUp.setAwake(true);

        for (int i = 0; i < frameSprite.length; i++) {
            frameSprite[i] = new Sprite();
            // Each piece starts as a BLOCK_FRAME_W square; most are reshaped below.
            frameSprite[i].base = new RectF(-BLOCK_FRAME_W / 2.0f, BLOCK_FRAME_W / 2.0f, BLOCK_FRAME_W / 2.0f, -BLOCK_FRAME_W / 2.0f);
        }
        // The middle piece is a unit square that drawSprite scales to the inner width and height.
        frameSprite[8].base = new RectF(-0.5f, -0.5f, 0.5f, 0.5f);
        frameSprite[8].setUV(new RectF(
                391.0f / MAINICONSKIN_W,
                501.0f / MAINICONSKIN_H,
                541.0f / MAINICONSKIN_W,
                650.0f / MAINICONSKIN_H));

        debugArea = new Sprite();
        debugArea.base = new RectF(-0.5f, -0.5f, 0.5f, 0.4f);
        debugArea.setUV(new RectF(
                391.0f / MAINICONSKIN_W,
                501.0f / MAINICONSKIN_H,
                541.0f / MAINICONSKIN_W,
                650.0f / MAINICONSKIN_H));
        debugArea.setRGBA(1, 0, 0, 0.2f);

        icon = new Sprite();
        // Only p.y sets the icon rectangle, which is twice as wide as it is tall: 5 / 4 * 30 =
        // 37.5 pixels before Slot.SIZE_RATE.
        PointF p = new PointF(
                (DEFAULT_BLOCK_HEIGHT / 4.0f) * GLRenderer.text_width_rate * GLRenderer.STRING_LENGTH * RATIO,
                (DEFAULT_BLOCK_HEIGHT / 4.0f) * RATIO
        );
        p.x *= Slot.SIZE_RATE;
        p.y *= Slot.SIZE_RATE;
        icon.base = new RectF(
                -p.y * 2,
                -p.y,
                p.y * 2,
                p.y
        );
        icon.setUV(templeteBlock.iconUv);

        for (int i = 0; i < frameSprite.length; i++) {
            frameSprite[i].setUV(uvRectEdge[i]);
        }


        // Corners and sides get one edge at their origin, so a translate to a block corner keeps
        // the piece inside the block.
        frameSprite[0].base.left = frameSprite[3].base.left = frameSprite[5].base.left = 0;
        frameSprite[0].base.right = frameSprite[3].base.right = frameSprite[5].base.right = BLOCK_FRAME_W;
        frameSprite[2].base.left = frameSprite[4].base.left = frameSprite[7].base.left = -BLOCK_FRAME_W;
        frameSprite[2].base.right = frameSprite[4].base.right = frameSprite[7].base.right = 0;
        // Pieces 1 and 6 are one pixel wide and stretched by scale_w in drawSprite.
        frameSprite[1].base.left = frameSprite[6].base.left = -0.5f;
        frameSprite[1].base.right = frameSprite[6].base.right = 0.5f;
        frameSprite[2].base.top = frameSprite[1].base.top = frameSprite[0].base.top = 0;
        frameSprite[2].base.bottom = frameSprite[1].base.bottom = frameSprite[0].base.bottom = -BLOCK_FRAME_W;
        frameSprite[5].base.top = frameSprite[6].base.top = frameSprite[7].base.top = BLOCK_FRAME_W;
        frameSprite[5].base.bottom = frameSprite[6].base.bottom = frameSprite[7].base.bottom = 0;

        // The side pieces span ±(150 - 40) = ±110 pixels before scale_h is applied.
        frameSprite[3].base.top = frameSprite[4].base.top = (-(DEFAULT_BLOCK_HEIGHT * RATIO - BLOCK_FRAME_W));
        frameSprite[3].base.bottom = frameSprite[4].base.bottom = (DEFAULT_BLOCK_HEIGHT * RATIO - BLOCK_FRAME_W);
        jointSprite = new Sprite();
        jointSprite.base = new RectF(
                -CONNECTOR_SIZE,
                -CONNECTOR_SIZE,
                CONNECTOR_SIZE,
                CONNECTOR_SIZE);

        this.child = new DistanceJoint[this.templeteBlock.MAXCHILD];
        this.childEnd = new boolean[this.templeteBlock.MAXCHILD];
        this.childRectClasses = new ChildRectClass[this.templeteBlock.MAXCHILD];
        bodyRect = new Vec2(this.templeteBlock.BaseWidth.x, this.templeteBlock.BaseWidth.y);
        this.groupRange = new Vec2(this.templeteBlock.BaseWidth.x, this.templeteBlock.BaseWidth.y);
        this.isBottom = this.templeteBlock.isBottom;
        this.isTop = this.templeteBlock.isTop;
        this.isNoDead = this.templeteBlock.isNoDead;
        // Only templates with child slots get a lower body, the prismatic joint and the gauge,
        // arrow and connector sprites that drawSprite uses for two-body blocks.
        if (this.templeteBlock.MAXCHILD > 0) {
            PolygonShape shape = new PolygonShape();

            shape.setAsBox(this.templeteBlock.BaseWidth.x + WORLD_CONNECTOR_SIZE, this.templeteBlock.BaseWidth.y + WORLD_CONNECTOR_SIZE);

            BodyDef def = new BodyDef();
            def.fixedRotation = true;
            def.type = BodyType.DYNAMIC;
            def.allowSleep = true;
            def.bullet = false;
            // The lower body starts BaseWidth.y below the upper body's centre in world y.
            def.position.set(new Vec2(bodyUp.getPosition().x, bodyUp.getPosition().y + this.templeteBlock.BaseWidth.y));
            bodyDown = world.createBody(def);
            bodyDown.setUserData(this);
            bodyDown.createFixture(shape, 0.05f);
            bodyDown.setAwake(true);

            ConnectUpdown(world, this.bodyUp);

            this.trueSprite = new Sprite();
            this.trueSprite.setUV(new RectF(
                    759.0f / MAINICONSKIN_W,
                    305.0f / MAINICONSKIN_H,
                    911.0f / MAINICONSKIN_W,
                    365.0f / MAINICONSKIN_H));

            this.falseSprite = new Sprite();
            this.falseSprite.setUV(new RectF(
                    934.0f / MAINICONSKIN_W,
                    305.0f / MAINICONSKIN_H,
                    1086.0f / MAINICONSKIN_W,
                    365.0f / MAINICONSKIN_H));
            // The two gauge sprites share one size: 270 x 30 pixels before scaling.
            this.falseSprite.base = new RectF(-SEESAW_GAGE_WIDTH, -SEESAW_GAGE_HEIGHT, SEESAW_GAGE_WIDTH, SEESAW_GAGE_HEIGHT);
            this.trueSprite.base = new RectF(this.falseSprite.base);
            this.THSprite = new Sprite();
            this.THSprite.setUV(new RectF(
                    746.0f / MAINICONSKIN_W,
                    489.0f / MAINICONSKIN_H,
                    895.0f / MAINICONSKIN_W,
                    383.0f / MAINICONSKIN_H));
            this.THSprite.base = new RectF(-TH_SPIN_SIZE / 2, -TH_SPIN_SIZE / 2, TH_SPIN_SIZE / 2, TH_SPIN_SIZE / 2);
            // Half height for the gauge marker sprite.
            this.THSprite.scale_h = 0.5f;

            this.arrowRound = new Sprite();
            this.arrowRound.setUV(new RectF(
                    1018.5f / MAINICONSKIN_W,
                    836.0f / MAINICONSKIN_H,
                    1094.0f / MAINICONSKIN_W,
                    911.5f / MAINICONSKIN_H));
            // Corner arrow: CONNECTOR_SIZE * 0.85 = 17 pixels to each side.
            this.arrowRound.base = new RectF(-CONNECTOR_SIZE * ARROW_SCALE_RATE, -CONNECTOR_SIZE * ARROW_SCALE_RATE, CONNECTOR_SIZE * ARROW_SCALE_RATE, CONNECTOR_SIZE * ARROW_SCALE_RATE);
            this.arrowBar = new Sprite();
            this.arrowBar.setUV(new RectF(
                    960 / MAINICONSKIN_W,
                    850 / MAINICONSKIN_H,
                    970 / MAINICONSKIN_W,
                    860 / MAINICONSKIN_H));
            // A 2 x 2 pixel base that drawSprite stretches into a bar.
            this.arrowBar.base = new RectF(-1, -1, 1, 1);

            // A single child slot is centred; with two, slot 0 is left-aligned and slot 1
            // right-aligned.
            for (int i = 0; i < this.childRectClasses.length; i++) {
                ALIGNMENT_TYPE alType = ALIGNMENT_TYPE.LEFT;
                if (this.childRectClasses.length == 1) {
                    alType = ALIGNMENT_TYPE.CENTER;
                } else if (i == 1) {
                    alType = ALIGNMENT_TYPE.RIGHT;
                }
                this.childRectClasses[i] = new ChildRectClass(alType);
                // Half-width of each column in world units: (BaseWidth.x + 2 *
                // WORLD_CONNECTOR_SIZE) / n / 2. For a width of 12 and two slots: (12 + 1.333) / 2
                // / 2 ≈ 3.333, with blockWidth 6.
                this.childRectClasses[i].rightMax = ((this.templeteBlock.BaseWidth.x + WORLD_CONNECTOR_SIZE * 2.0f) / this.childRectClasses.length) / 2.0f;
                this.childRectClasses[i].leftMax = childRectClasses[i].rightMax;
                this.childRectClasses[i].blockWidth = this.templeteBlock.BaseWidth.x / this.childRectClasses.length;
            }
        }
    }

    /**
     * Total slot row length in pixels: minus four margins and two icon widths, plus size.x * 2 +
     * margin for each enabled slot. Example with two slots of size.x 20 and margin m: -4m - 100 +
     * 2 * (40 + m) = -20 - 2m. A negative result is stored but fails the cache check, so it is
     * computed again on the next call.
     */
    public float getBlockMinLength() {
        if (_sw >= 0) {
            return _sw;
        }
        float ret = -Slot.SLOT_MARGINE * 4;

        ret -= (DEFAULT_BLOCK_HEIGHT / 3.0f * BodySprite.RATIO) * 2;//Iconの幅
        if (slots != null) {
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] == null) {
                    continue;
                }
                if (!slots[i].enable) {
                    continue;
                }
                ret += slots[i].size.x * 2.0f + Slot.SLOT_MARGINE;
            }
        }
        _sw = ret;
        return _sw;
    }

    /**
     * Screen rectangle of the block and its child columns. Horizontal half-extents are taken
     * relative to the body, doubled, moved to bodyUp.x and then scaled, while top and bottom are
     * absolute world y from the upper and lower bodies. Example: one slot with leftMax = rightMax
     * = 4.667 spans bodyUp.x ± 9.333 world units.
     */
    public RectF getGroupRangeScreen(float scale, PointF origin) {
        PointF aPoint = new PointF();
        RectF ret = new RectF();
        ret.top = this.bodyUp.getPosition().y - this.templeteBlock.BaseWidth.y;
        aPoint.x = this.bodyUp.getPosition().x;
        if (this.child.length > 0) {
            ret.bottom = this.bodyDown.getPosition().y + this.templeteBlock.BaseWidth.y;
            if (this.child.length == 1) {
                ret.left = 0 - this.childRectClasses[0].leftMax;
                ret.right = 0 + this.childRectClasses[0].rightMax;
            } else {
                // With two columns the rectangle spans the full width of both: column 0 to the
                // left and column 1 to the right.
                ret.left = -(this.childRectClasses[0].leftMax + this.childRectClasses[0].rightMax);
                ret.right = this.childRectClasses[1].leftMax + this.childRectClasses[1].rightMax;
            }
        } else {
            ret.bottom = this.bodyUp.getPosition().y + this.templeteBlock.BaseWidth.y;
            ret.left = 0 - this.groupRange.x;
            ret.right = 0 + this.groupRange.x;
        }
        ret.left *= 2;
        ret.right *= 2;
        ret.left += aPoint.x;
        ret.right += aPoint.x;

        //bodyPositionRect
        ret.left *= RATIO * scale;
        ret.right *= RATIO * scale;
        ret.top *= RATIO * scale;
        ret.bottom *= RATIO * scale;
        ret.left += origin.x;
        ret.right += origin.x;
        ret.top += origin.y;
        ret.bottom += origin.y;
        return ret;
    }

    public PointF getUpsideBannerPos() {
        return upsideBannerPos;
    }

    public PointF getDownsideBannerPos() {
        return downsideBannerPos;
    }

    /**
     * Builds every quad for one frame. The order in the list is the drawing order: upper frame,
     * lower frame, slots, icons, connectors and arrows, gauge, then the outgoing connector. It
     * also records the banner positions read by the getters. canConnectWith is read whenever isCol
     * is set.
     */
    public List<Vertex_struct> drawSprite(PointF cameraTranslate, PointF cameraShift, float cameraScale, CONNECTTG canConnectWith) {
        List<Vertex_struct> ret = new ArrayList<Vertex_struct>();
        float r = DONOT_R, g = DONOT_G, b = DONOT_B;
        float alpha = 1.0f;

        // Fade-out: dead_cnt 10 → 0 maps alpha 1.0 → 0, e.g. dead_cnt 5 gives 0.5.
        if (isBreaking) {
            alpha = (float) dead_cnt / DEAT_TIME;
        }
        float a = 1.0f;
        if (collisionIgnore) {
            a = 0.4f;
        }
        PointF downCenter = new PointF();
        if (this.group == 0) {
            r = DO_R;
            g = DO_G;
            b = DO_B;
        }
        if (collisionIgnore) {
            r = DRAGING_R;
            g = DRAGING_G;
            b = DRAGING_B;
        }
        if (isTouchBanner) {
            r = SEL_R;
            g = SEL_G;
            b = SEL_B;
        }
        // Screen position is the world position converted at the camera scale, then moved by the
        // translation minus the scaled shift.
        PointF bodyPoint = GLRenderer.WorldToScreen(bodyUp.getPosition(), cameraScale);

        //bodyPositionRect
        bodyPoint.x += cameraTranslate.x - cameraShift.x * cameraScale;
        bodyPoint.y += cameraTranslate.y - cameraShift.y * cameraScale;
        PointF position = bodyPoint;

        Vec2[] vertexes = getVerticesUp();
        PointF[] vertexesP = new PointF[vertexes.length];
        for (int i = 0; i < vertexes.length; i++) {
            vertexesP[i] = GLRenderer.WorldToScreen(vertexes[i], cameraScale);
        }
        // Corner 2 holds the positive half-extents, so the rectangle is symmetric about the body's
        // screen position.
        RectF rectFUp = new RectF(
                position.x - vertexesP[2].x,
                position.y - vertexesP[2].y,
                position.x + vertexesP[2].x,
                position.y + vertexesP[2].y);
        RectF rectFDown = new RectF();
        // Pieces 5–8 of the upper frame use the round variant when a lower body follows, and the
        // edge variant on single-body blocks.
        if (bodyDown != null) {
            frameSprite[5].setUV(uvRectRound[5]);
            frameSprite[6].setUV(uvRectRound[6]);
            frameSprite[7].setUV(uvRectRound[7]);
            frameSprite[8].setUV(uvRectRound[8]);
        } else {
            frameSprite[5].setUV(uvRectEdge[5]);
            frameSprite[6].setUV(uvRectEdge[6]);
            frameSprite[7].setUV(uvRectEdge[7]);
            frameSprite[8].setUV(uvRectEdge[8]);
        }
        frameSprite[0].setUV(uvRectEdge[0]);
        frameSprite[1].setUV(uvRectEdge[1]);
        frameSprite[2].setUV(uvRectEdge[2]);

        // The frame pieces are placed on the corners and edge midpoints of rectFUp.
        frameSprite[0].translate(rectFUp.left, rectFUp.bottom);
        frameSprite[1].translate(rectFUp.left + vertexesP[2].x, rectFUp.bottom);
        frameSprite[2].translate(rectFUp.right, rectFUp.bottom);

        frameSprite[3].translate(rectFUp.left, rectFUp.top + vertexesP[2].y);
        frameSprite[4].translate(rectFUp.right, rectFUp.top + vertexesP[2].y);

        frameSprite[5].translate(rectFUp.left, rectFUp.top);
        frameSprite[6].translate(rectFUp.left + vertexesP[2].x, rectFUp.top);
        frameSprite[7].translate(rectFUp.right, rectFUp.top);
        // Middle edge width in pixels: full width minus two corners; a half-extent of 12 gives 12
        // * 30 * 2 - 80 = 640.
        frameSprite[1].scale_w = frameSprite[6].scale_w = ((vertexes[2].x * RATIO) * 2) - (2 * BLOCK_FRAME_W);
        // Vertical stretch factor for the 220-pixel side pieces; a half-height of 2.5 gives 10 /
        // 30 ≈ 0.333.
        frameSprite[3].scale_h = frameSprite[4].scale_h = (vertexes[2].y * 4.0f) / RATIO;

        frameSprite[8].translate(bodyPoint.x, bodyPoint.y);
        // Inner size of the middle piece: (12 * 30 - 40) * 2 = 640 by (2.5 * 30 - 40) * 2 = 70 for
        // a 12 x 2.5 block.
        frameSprite[8].scale(((vertexes[2].x * RATIO) - BLOCK_FRAME_W) * 2, ((vertexes[2].y * RATIO) - BLOCK_FRAME_W) * 2);

        for (int i = 0; i < frameSprite.length; i++) {
            if (collisionIgnore) {
                frameSprite[i].setRGBA(
                        DRAGING_R * alpha,
                        DRAGING_G * alpha,
                        DRAGING_B * alpha,
                        a * alpha);

            } else if (isCol) {
                // The upper frame turns red only when the connect target kind matches the block
                // shape: NEXT for single-body blocks, CHILD for two-body blocks; otherwise it is
                // white.
                if (bodyDown == null && canConnectWith.type == CONNECTTG.CONNECT_TARGET.NEXT) {
                    frameSprite[i].setRGBA(alpha, 0.0f, 0.0f, alpha);
                } else if (bodyDown != null && canConnectWith.type == CONNECTTG.CONNECT_TARGET.CHILD) {
                    frameSprite[i].setRGBA(alpha, 0.0f, 0.0f, alpha);
                } else {
                    frameSprite[i].setRGBA(alpha, alpha, alpha, alpha);
                }
            } else {
                frameSprite[i].setRGBA(
                        alpha * r,
                        alpha * g,
                        alpha * b,
                        alpha);
            }
            frameSprite[i].basescale(cameraScale);
            ret.add(frameSprite[i].getVertex_struct());
        }
        // The lower body reuses the same nine sprites with the round and edge rows swapped. The
        // sprites keep the scale_w, scale_h and middle-piece scale set for the upper body.
        if (bodyDown != null) {
            downCenter = GLRenderer.WorldToScreen(bodyDown.getPosition(), cameraScale);

            //bodyPositionRect
            downCenter.x += cameraTranslate.x - cameraShift.x * cameraScale;
            downCenter.y += cameraTranslate.y - cameraShift.y * cameraScale;

            vertexes = getVerticesDown();
            PointF[] vertexesDownP = new PointF[vertexes.length];
            for (int i = 0; i < vertexes.length; i++) {
                vertexesDownP[i] = GLRenderer.WorldToScreen(vertexes[i], cameraScale);
            }
            rectFDown = new RectF(
                    downCenter.x - vertexesDownP[2].x,
                    downCenter.y - vertexesDownP[2].y,
                    downCenter.x + vertexesDownP[2].x,
                    downCenter.y + vertexesDownP[2].y);
            frameSprite[0].setUV(uvRectRound[0]);
            frameSprite[1].setUV(uvRectRound[1]);
            frameSprite[2].setUV(uvRectRound[2]);

            frameSprite[5].setUV(uvRectEdge[5]);
            frameSprite[6].setUV(uvRectEdge[6]);
            frameSprite[7].setUV(uvRectEdge[7]);
            frameSprite[8].setUV(uvRectRound[8]);

            frameSprite[0].translate(rectFDown.left, rectFDown.bottom);
            frameSprite[1].translate(rectFDown.left + vertexesDownP[2].x, rectFDown.bottom);
            frameSprite[2].translate(rectFDown.right, rectFDown.bottom);

            frameSprite[3].translate(rectFDown.left, rectFDown.top + vertexesDownP[2].y);
            frameSprite[4].translate(rectFDown.right, rectFDown.top + vertexesDownP[2].y);

            frameSprite[5].translate(rectFDown.left, rectFDown.top);
            frameSprite[6].translate(rectFDown.left + vertexesDownP[2].x, rectFDown.top);
            frameSprite[7].translate(rectFDown.right, rectFDown.top);
            frameSprite[8].translate(downCenter.x, downCenter.y);

            // The lower frame is added in reverse order, and it turns red only for a NEXT target.
            for (int i = frameSprite.length - 1; i >= 0; i--) {
                if (collisionIgnore) {
                    frameSprite[i].setRGBA(
                            DRAGING_R * alpha,
                            DRAGING_G * alpha,
                            DRAGING_B * alpha,
                            a * alpha);

                } else if (isCol) {
                    if (canConnectWith.type == CONNECTTG.CONNECT_TARGET.NEXT) {
                        frameSprite[i].setRGBA(alpha, 0.0f, 0.0f, alpha);
                    } else {
                        frameSprite[i].setRGBA(alpha, alpha, alpha, alpha);
                    }
                } else {
                    frameSprite[i].setRGBA(
                            alpha * r,
                            alpha * g,
                            alpha * b,
                            alpha);
                }
                frameSprite[i].basescale(cameraScale);
                ret.add(frameSprite[i].getVertex_struct());
            }
        }

        //for icon
        PointF centerPoint = new PointF(position.x, position.y);
        icon.setRGBA(alpha, alpha, alpha, alpha);
        icon.baseScale = cameraScale;
        // Slots start half the minimum length left of the centre and advance by the same step that
        // getBlockMinLength sums, so the row is centred on the body. On loop blocks the row is
        // placed on the lower body.
        if (slots != null) {
            float swDiff = getBlockMinLength() * cameraScale;
            float slotX = position.x - swDiff / 2.0f;
            centerPoint.x = slotX;
            float centerY = position.y;
            if (isDownSideSlot) {
                centerY = downCenter.y;
                centerPoint = new PointF(centerPoint.x, centerY);
            }
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] == null) {
                    continue;
                }
                if (!slots[i].enable) {
                    continue;
                }

                ret.add(slots[i].Draw(new PointF(slotX, centerY), cameraScale, alpha));
                slotX += (slots[i].size.x * 2.0f + Slot.SLOT_MARGINE) * cameraScale;
            }
            // The icon sits left of the slot row, moved by one margin plus the middle piece's
            // scale_h, both scaled by the camera.
            icon.translate(
                    centerPoint.x - (Slot.SLOT_MARGINE + frameSprite[8].scale_h) * cameraScale,
                    centerPoint.y);
        } else {
            icon.translate(centerPoint.x, centerPoint.y);
        }
        ret.add(icon.getVertex_struct());
        // Banner positions are the icon centres. Two-body blocks draw the icon a second time, on
        // the upper body for loop blocks and on the lower body otherwise.
        upsideBannerPos = new PointF(icon.translation.x, icon.translation.y);
        downsideBannerPos = upsideBannerPos;
        if (bodyDown != null) {
            if (isDownSideSlot) {
                icon.translate(position.x, position.y);
            } else {
                icon.translate(downCenter.x, downCenter.y);
            }
            ret.add(icon.getVertex_struct());
            downsideBannerPos = new PointF(icon.translation.x, icon.translation.y);
        }

        // Connector sizes in pixels at scale 1: arrowSize 10, arrowWidth 20, arrowHalfSize 17.
        float arrowSize = 0.5f * CONNECTOR_SIZE * cameraScale;
        float jointAlpha = 1.0f;
        if (collisionIgnore) {
            jointAlpha = 0.2f;
        }
        jointSprite.basescale(cameraScale);
        jointSprite.angle = 0.0f;
        if (arrowRound != null) {
            arrowRound.basescale(cameraScale);
            arrowRound.setRGBA(r, g, b, alpha * a);
        }
        float arrowWidth = arrowSize * 2.0f;
        float arrowHalfSize = ARROW_SCALE_RATE * arrowWidth;
        if (arrowBar != null) {
            arrowBar.setRGBA(r, g, b, a * alpha);
        }
        if (bodyDown != null) {
            //キャップ
            for (int order = 0; order < 2; order++) {

                // The target connector is highlighted only when the highlighted block is offered
                // as a child for exactly this slot.
                boolean canConnect = isCol
                        && (canConnectWith.type == CONNECTTG.CONNECT_TARGET.CHILD
                        && canConnectWith.childNum == order);
                jointSprite.setUV(jointUV_connect);
                jointSprite.angle = 0.0f;
                // On loop blocks the connector shows as connected if next is set or this order is
                // the active loop side; otherwise it gets the disconnected texture.
                if (isDownSideSlot) {
                    if (next != null) {
                        jointSprite.setRGBA(r, g, b, alpha * jointAlpha);
                    } else if (((!useOutFalse && order == 0) || (useOutFalse && order == 1))) {
                        jointSprite.setRGBA(r, g, b, alpha * jointAlpha);

                    } else {
                        jointSprite.setRGBA(r, g, b, DISCONNECT_ALPHA * alpha * jointAlpha);
                        jointSprite.setUV(jointUV_disconnect);
                    }
                    if (!useOutFalse && order == 0) {
                        // Horizontal distance of the loop arrow from the centre. leftMax 4.667 at
                        // scale 1 gives 280 pixels, raised to half the lower width plus 40 pixels
                        // if that is larger, so the arrow stays outside the frame.
                        float rate = (childRectClasses[0].leftMax * 2) * (RATIO * cameraScale);
                        if (rate < ((rectFDown.right - rectFDown.left) / 2.0f) + 4 * arrowSize) {
                            rate = ((rectFDown.right - rectFDown.left) / 2.0f) + 4 * arrowSize;
                        }
                        // Draws the left loop in sequence: a connector rotated onto the lower
                        // body's left edge, a corner, a horizontal bar when child 0 is connected,
                        // a vertical bar between the bodies, a second corner and bar at the upper
                        // body, and finally a connector rotated onto the upper body's left edge.
                        jointSprite.angle = (float) Math.PI / 2.0f;
                        jointSprite.translate(
                                rectFDown.left - arrowSize,
                                downCenter.y);
                        ret.add(jointSprite.getVertex_struct());
                        arrowRound.angle = (float) Math.PI;
                        arrowRound.translate(
                                downCenter.x - rate,
                                downCenter.y);
                        ret.add(arrowRound.getVertex_struct());
                        if (child[0] != null) {
                            arrowBar.translate(
                                    (arrowRound.translation.x + jointSprite.translation.x) / 2.0f,
                                    downCenter.y);
                            arrowBar.scale(
                                    ((arrowRound.translation.x - jointSprite.translation.x) / 2.0f) + arrowSize,
                                    arrowHalfSize
                            );
                            ret.add(arrowBar.getVertex_struct());
                        }
                        jointSprite.translate(
                                rectFUp.left - arrowSize,
                                position.y);
                        arrowBar.translate(
                                arrowRound.translation.x,
                                (downCenter.y + position.y) / 2.0f
                        );
                        arrowBar.scale(
                                arrowHalfSize,
                                ((downCenter.y - position.y) / 2.0f) - arrowSize);
                        ret.add(arrowBar.getVertex_struct());
                        arrowRound.angle = 1.5f * (float) Math.PI;
                        arrowRound.translate(
                                position.x - rate,
                                position.y);
                        ret.add(arrowRound.getVertex_struct());
                        if (child[0] != null) {
                            arrowBar.translate(
                                    (arrowRound.translation.x + jointSprite.translation.x) / 2.0f,
                                    position.y);
                            arrowBar.scale(
                                    ((arrowRound.translation.x - jointSprite.translation.x) / 2.0f) + arrowSize,
                                    arrowHalfSize
                            );
                            ret.add(arrowBar.getVertex_struct());
                        }
                        jointSprite.angle = -(float) Math.PI / 2.0f;
                        ret.add(jointSprite.getVertex_struct());
                    } else if (useOutFalse && order == 1) {
                        // Mirror of the left loop on the right side, used when useOutFalse selects
                        // slot 1; angles and offsets change sign.
                        float rate = (childRectClasses[0].rightMax * 2) * (RATIO * cameraScale);
                        if (rate < ((rectFDown.right - rectFDown.left) / 2.0f) + 4 * arrowSize) {
                            rate = ((rectFDown.right - rectFDown.left) / 2.0f) + 4 * arrowSize;
                        }
                        jointSprite.angle = -(float) Math.PI / 2.0f;
                        jointSprite.translate(
                                rectFDown.right + arrowSize,
                                downCenter.y);
                        ret.add(jointSprite.getVertex_struct());
                        arrowRound.angle = -1.5f * (float) Math.PI;
                        arrowRound.translate(
                                downCenter.x + rate,
                                downCenter.y);
                        ret.add(arrowRound.getVertex_struct());
                        if (child[0] != null) {
                            arrowBar.translate(
                                    (arrowRound.translation.x + jointSprite.translation.x) / 2.0f,
                                    downCenter.y);
                            arrowBar.scale(
                                    ((arrowRound.translation.x - jointSprite.translation.x) / 2.0f) - arrowSize,
                                    arrowHalfSize
                            );
                            ret.add(arrowBar.getVertex_struct());
                        }
                        jointSprite.translate(
                                rectFUp.right + arrowSize,
                                position.y);
                        arrowBar.translate(
                                arrowRound.translation.x,
                                (downCenter.y + position.y) / 2.0f
                        );
                        arrowBar.scale(
                                arrowHalfSize,
                                ((downCenter.y - position.y) / 2.0f) - arrowSize);
                        ret.add(arrowBar.getVertex_struct());
                        arrowRound.angle = 0.0f;
                        arrowRound.translate(
                                position.x + rate,
                                position.y);
                        ret.add(arrowRound.getVertex_struct());
                        if (child[0] != null) {
                            arrowBar.translate(
                                    (arrowRound.translation.x + jointSprite.translation.x) / 2.0f,
                                    position.y);
                            arrowBar.scale(
                                    ((arrowRound.translation.x - jointSprite.translation.x) / 2.0f) + arrowSize,
                                    arrowHalfSize
                            );
                            ret.add(arrowBar.getVertex_struct());
                        }
                        jointSprite.angle = (float) Math.PI / 2.0f;
                        ret.add(jointSprite.getVertex_struct());
                    }
                }
                // Child connector on the upper body's bottom edge. A connected child pulls it
                // toward the child's x, clamped to the half-width minus four arrow sizes: a
                // 360-pixel half-width gives ±320, so a child 450 pixels right is drawn at +320.
                // An empty slot on a two-slot block sits half a blockWidth in from its end.
                if (order < child.length) {
                    if (canConnect) {
                        jointSprite.setRGBA(1.0f, 1.0f, 0.0f, alpha * jointAlpha);
                        jointSprite.setUV(jointUV_disconnect);
                    } else {
                        jointSprite.setRGBA(r, g, b, alpha * jointAlpha);
                        jointSprite.setUV(jointUV_connect);
                    }
                    jointSprite.angle = 0.0f;
                    float centerX = position.x;
                    if (this.child[order] != null) {
                        float dif = ((rectFUp.right - rectFUp.left) / 2.0f) - (arrowSize * 4.0f);

                        float wide = (this.child[order].getBodyB().getPosition().x - this.bodyUp.getPosition().x) * (RATIO * cameraScale);
                        if (wide < -dif) {
                            wide = -dif;
                        } else if (wide > dif) {
                            wide = dif;
                        }
                        centerX = position.x + wide;
                    } else {
                        if (this.child.length > 1) {
                            if (order != 0) {//right
                                centerX = rectFUp.right - (childRectClasses[order].blockWidth / 2.0f) * (cameraScale * RATIO);
                            } else {
                                centerX = rectFUp.left + (childRectClasses[order].blockWidth / 2.0f) * (cameraScale * RATIO);
                            }
                        }
                    }
                    jointSprite.translate(
                            centerX,
                            rectFUp.bottom + arrowSize
                    );
                    ret.add(jointSprite.getVertex_struct());
                }

                jointSprite.angle = 0.0f;
                // On blocks without the downside slot layout, the connector on top of the lower
                // body follows xOffset and is clamped inside the lower frame. Among the shown
                // templates only the two-slot block reaches this branch, which reads both
                // childRectClasses entries.
                if (!isDownSideSlot) {

                    jointSprite.setUV(jointUV_connect);
                    jointSprite.translation.y = rectFDown.top - arrowSize;
                    if (this.child[order] != null) {
                        jointSprite.translation.x = downCenter.x + childRectClasses[order].xOffset * RATIO * cameraScale;
                        if (jointSprite.translation.x < rectFDown.left + 4 * arrowSize) {
                            jointSprite.translation.x = rectFDown.left + 4 * arrowSize;
                        } else if (jointSprite.translation.x > rectFDown.right - 4 * arrowSize) {
                            jointSprite.translation.x = rectFDown.right - 4 * arrowSize;
                        }
                    }

                    //高さが違くて容量も大きい奴の下側に繋がりが無い場合
                    if (childRectClasses[1].height != childRectClasses[0].height && !childEnd[order]) {
                        int heightOb;
                        int heightAd;
                        if (order == 0) {
                            heightOb = childRectClasses[1].height;
                            heightAd = childRectClasses[0].height;
                        } else {
                            heightOb = childRectClasses[0].height;
                            heightAd = childRectClasses[1].height;
                        }
                        if (0 < heightOb - heightAd) {
                            float dif = heightOb - heightAd;
                            dif *= (rectFDown.bottom - rectFDown.top + arrowWidth) * 0.5f;
                            arrowBar.translate(
                                    jointSprite.translation.x,
                                    jointSprite.translation.y - dif - arrowSize / 2.0f);
                            arrowBar.scale(
                                    arrowHalfSize,
                                    dif - arrowSize / 2.0f
                            );
                            ret.add(arrowBar.getVertex_struct());
                            if (childRectClasses[order].height > 0) {
                                if (child[order] != null) {
                                    jointSprite.translation.y = arrowBar.translation.y - dif;
                                    ret.add(jointSprite.getVertex_struct());
                                    jointSprite.translation.y = rectFDown.top - arrowSize;
                                }
                            }
                        }
                    }

                    if (!childEnd[order]) {
                        ret.add(jointSprite.getVertex_struct());
                    }
                } else if (order < child.length && !childEnd[order]) {
                    jointSprite.translation.y = rectFDown.top - arrowSize;
                    if (this.child[order] != null) {
                        jointSprite.translation.x = downCenter.x + childRectClasses[order].xOffset * RATIO * cameraScale;
                        if (jointSprite.translation.x < rectFDown.left + 4 * arrowSize) {
                            jointSprite.translation.x = rectFDown.left + 4 * arrowSize;
                        } else if (jointSprite.translation.x > rectFDown.right - 4 * arrowSize) {
                            jointSprite.translation.x = rectFDown.right - 4 * arrowSize;
                        }
                    }

                    ret.add(jointSprite.getVertex_struct());
                }
            }

            // The threshold gauge is drawn only on blocks with child slots and a divisor; loop
            // blocks place it on the lower body by swapping the position and rectangle used below.
            if (child.length > 0) {
                if (THParamDiv != null) {
                    if (isDownSideSlot) {
                        position = downCenter;
                        rectFUp = rectFDown;
                    }
                    float THPerParam = -1.0f;

                    // The live input marker is only drawn when a pointer exists; -1 keeps it
                    // hidden. IR inputs also pass slot 0's index.
                    if (THParamPointer != null) {
                        if (THParamDiv.type == InputParams.INPUT_TYPE.INPUT_IR) {
                            THPerParam = getTHParam(THParamDiv.getLimDividedParamIR(THParamPointer, this.slots[0].getIndex()), true);
                        } else {
                            THPerParam = getTHParam(THParamDiv.getLimDividedParam(THParamPointer), true);
                        }
                    }
                    //つまみ
                    float THParamL = getTHParam(THParam, false) * SEESAW_GAGE_WIDTH * cameraScale;
                    //スライドバー
                    this.trueSprite.setRGBA(alpha, alpha, alpha, alpha);
                    this.trueSprite.baseScale = cameraScale;
                    // The filled bar is scaled by the threshold and its centre moved by THParamL,
                    // which keeps its left edge at the gauge's left end. The gauge sits 135 / 6 =
                    // 22.5 pixels below the upper frame's bottom at scale 1.
                    this.trueSprite.scale(getTHParam(THParam, false), 1.0f);
                    this.trueSprite.translate(
                            position.x - (SEESAW_GAGE_WIDTH * cameraScale) + THParamL,
                            rectFUp.bottom - (SEESAW_GAGE_WIDTH * cameraScale) / 6);
                    // The UV right edge is cut by the same fraction, so the texture is cropped
                    // rather than squeezed; at 0.5 it ends at 760 + 74.5 = 834.5 pixels.
                    this.trueSprite.getUV().right = 760.0f / MAINICONSKIN_W + getTHParam(THParam, false) * 149.0f / MAINICONSKIN_W;
                    this.trueSprite.setUV(this.trueSprite.getUV());
                    //つまみの影
                    falseSprite.setRGBA(alpha, alpha, alpha, alpha);
                    falseSprite.baseScale = cameraScale;
                    falseSprite.translate(
                            position.x,
                            trueSprite.translation.y);
                    ret.add(falseSprite.getVertex_struct());
                    ret.add(trueSprite.getVertex_struct());
                    // The live marker sits at the left end plus the fraction times the full gauge
                    // width (twice the half-width), rotated half a turn.
                    if (THPerParam >= 0.0f) {
                        THSprite.setRGBA(0.5f, 1.0f, 1.0f, alpha);
                        THSprite.angle = (float) Math.PI;
                        THSprite.baseScale = cameraScale;
                        THSprite.translate(
                                position.x - (SEESAW_GAGE_WIDTH * cameraScale) + THPerParam * (SEESAW_GAGE_WIDTH * cameraScale) * 2.0f,
                                trueSprite.translation.y);
                        ret.add(THSprite.getVertex_struct());
                    }
                    THSprite.baseScale = cameraScale;
                    //頭
                    THSprite.translate(
                            position.x - (SEESAW_GAGE_WIDTH * cameraScale) + THParamL * 2.0f,
                            trueSprite.translation.y);
                    THSprite.angle = 0.0f;
                    THSprite.setRGBA(1.0f, 1.0f, 0.0f, alpha);
                    ret.add(THSprite.getVertex_struct());
                }
            }
            if (!isBottom) {
                jointSprite.angle = 0.0f;
                // The outgoing connector is shown when the block is top-level or already has a
                // next. It is yellow when a NEXT connection is offered, and uses the disconnected
                // texture when it is top-level and free.
                if (layer <= 0 || next != null) {
                    jointSprite.setUV(jointUV_connect);
                    if (isCol && canConnectWith.type == CONNECTTG.CONNECT_TARGET.NEXT) {
                        jointSprite.setRGBA(1.0f, 1.0f, 0.0f, alpha * jointAlpha);
                    } else if (next == null && getLayer() == 0) {
                        jointSprite.setRGBA(r, g, b, DISCONNECT_ALPHA * alpha * jointAlpha);
                        jointSprite.setUV(jointUV_disconnect);
                    } else {
                        jointSprite.setRGBA(r, g, b, alpha * jointAlpha);
                    }
                    // On loop blocks it always uses the normal tint and sits 0.4 of the lower
                    // width off centre, on the side opposite the loop arrow.
                    if (isDownSideSlot) {
                        jointSprite.setRGBA(r, g, b, alpha * jointAlpha);
                        if (!useOutFalse) {
                            jointSprite.translate(
                                    downCenter.x + (rectFDown.right - rectFDown.left) * 0.4f,
                                    rectFDown.bottom + arrowSize);
                        } else {
                            jointSprite.translate(
                                    downCenter.x - (rectFDown.right - rectFDown.left) * 0.4f,
                                    rectFDown.bottom + arrowSize);
                        }
                    } else {
                        jointSprite.translate(downCenter.x, rectFDown.bottom + arrowSize);
                    }
                    ret.add(jointSprite.getVertex_struct());
                }
            }
        } else {

            // Single-body blocks put the outgoing connector under the upper body; this branch also
            // accepts a null canConnectWith.
            if (!isBottom) {
                jointSprite.angle = 0.0f;
                if (layer <= 0 || next != null) {
                    jointSprite.setUV(jointUV_connect);
                    if (isCol && canConnectWith != null && canConnectWith.type == CONNECTTG.CONNECT_TARGET.NEXT) {
                        jointSprite.setRGBA(1.0f, 1.0f, 0.0f, alpha * jointAlpha);
                    } else if (next == null && getLayer() == 0) {
                        jointSprite.setRGBA(r, g, b, DISCONNECT_ALPHA * alpha * jointAlpha);
                        jointSprite.setUV(jointUV_disconnect);
                    } else {
                        jointSprite.setRGBA(r, g, b, alpha * jointAlpha);
                    }
                    jointSprite.translate(position.x, rectFUp.bottom + arrowSize);
                    ret.add(jointSprite.getVertex_struct());
                }
            }
        }
        return ret;
    }

    /**
     * Destroys the joints before the bodies. User data is cleared so later lookups through these
     * bodies find nothing. Afterwards child is null, so nothing that iterates child may be called
     * on this instance. The link from the block above goes too, so that block keeps no destroyed
     * joint.
     */
    public void RemoveMyself(World world) {
        // Disconnecting pre clears the upper block's next or child entry that points here.
        if (this.pre != null) {
            DisconnectFromChild(this.pre, world);
        }
        if (this.updown != null) {
            world.destroyJoint(this.updown);
        }
        // Disconnecting next and the children clears the pre of each block below, so they are left
        // free rather than holding destroyed joints.
        if (this.next != null) {
            DisconnectFromChild(this.next, world);
        }
        for (int i = 0; i < this.child.length; i++) {
            if (this.child[i] != null) {
                DisconnectFromChild(this.child[i], world);
            }
            this.child[i] = null;
        }
        if (this.bodyUp != null) {
            this.bodyUp.setUserData(null);
            world.destroyBody(this.bodyUp);
        }
        if (this.bodyDown != null) {
            this.bodyDown.setUserData(null);
            world.destroyBody(this.bodyDown);
        }
        this.updown = null;
        this.bodyUp = null;
        this.bodyDown = null;
        this.next = null;
        this.child = null;
        this.pre = null;
    }

    /**
     * Recomputes the box width from the child columns and resizes both fixtures in place. It
     * returns (sum of leftMax + rightMax over all columns, largest column height), measured before
     * the one-column adjustment below. Single-body blocks keep BaseWidth.x.
     */
    public Vec2 setBoxScale(World world) {
        float maxWidth = templeteBlock.BaseWidth.x;
        float maxHeight = 0;
        float pixelCount = 0;
        for (ChildRectClass childRectClass : this.childRectClasses) {
            if (childRectClass == null) {
                continue;
            }
            if (maxHeight < childRectClass.height) {
                maxHeight = childRectClass.height;
            }
            pixelCount += childRectClass.leftMax + childRectClass.rightMax;
        }
        if (this.child != null && this.child.length > 0) {
            // Each column's width is its inner half plus any overflow away from the centre: only a
            // negative centerOffset counts for the left column and only a positive one for the
            // right. Each width is raised to at least BaseWidth.x / 2. Example: BaseWidth.x 12,
            // rightMax 3.333, centerOffset -2 gives 5.333, raised to 6.
            if (this.child.length > 1) {
                float Limit = templeteBlock.BaseWidth.x / this.child.length;
                float syncW[] = new float[]{0, 0};
                if (this.childRectClasses[0].centerOffset < 0) {
                    syncW[0] = -this.childRectClasses[0].centerOffset;
                }
                if (this.childRectClasses[1].centerOffset > 0) {
                    syncW[1] = this.childRectClasses[1].centerOffset;
                }
                this.childRectClasses[0].blockWidth = this.childRectClasses[0].rightMax + Math.abs(syncW[0]);
                this.childRectClasses[1].blockWidth = this.childRectClasses[1].leftMax + Math.abs(syncW[1]);
                if (this.childRectClasses[0].blockWidth < Limit) {
                    this.childRectClasses[0].blockWidth = Limit;
                }
                if (this.childRectClasses[1].blockWidth < Limit) {
                    this.childRectClasses[1].blockWidth = Limit;
                }
                maxWidth = this.childRectClasses[0].blockWidth + this.childRectClasses[1].blockWidth;
            } else {
                // With one column the width is |centerOffset|, at least BaseWidth.x, and the
                // column's extents shift in place by half the offset: an offset of 2 lowers
                // rightMax by 1 and raises leftMax by 1.
                float Limit = templeteBlock.BaseWidth.x;
                this.childRectClasses[0].blockWidth = Math.abs(this.childRectClasses[0].centerOffset);
                if (this.childRectClasses[0].blockWidth < Limit) {
                    this.childRectClasses[0].blockWidth = Limit;
                }
                this.childRectClasses[0].rightMax -= this.childRectClasses[0].centerOffset / 2.0f;
                this.childRectClasses[0].leftMax += this.childRectClasses[0].centerOffset / 2.0f;
                maxWidth = this.childRectClasses[0].blockWidth;
            }
        }
        // The box is rebuilt on the existing fixture shape with the connector padding; clearing
        // the cache makes the next getVertices call read the new size.
        PolygonShape polygonShape = (PolygonShape) this.bodyUp.getFixtureList().getShape();
        if (polygonShape != null) {
            polygonShape.setAsBox(WORLD_CONNECTOR_SIZE + maxWidth, this.templeteBlock.BaseWidth.y + WORLD_CONNECTOR_SIZE);
            this._vertexesUp = null;
        }
        if (this.bodyDown != null) {
            polygonShape = (PolygonShape) this.bodyDown.getFixtureList().getShape();
            if (polygonShape != null) {
                polygonShape.setAsBox(WORLD_CONNECTOR_SIZE + maxWidth, this.templeteBlock.BaseWidth.y + WORLD_CONNECTOR_SIZE);
                this._vertexesDown = null;
            }
        }
        return new Vec2(pixelCount, maxHeight);
    }

    /**
     * Template for this block's tag, fixed at construction.
     */
    final BlockTempleteParams templeteBlock;
    public final String tag;

    /**
     * Templates by tag; the constructor reads MAXCHILD, isBottom, isTop, isNoDead, BaseWidth and
     * iconUv from them. The two-slot, output and combined loop entries pass a Vec2 of (12, 2.5),
     * the plain loop entry (8, 2.5), and the remaining three pass null. Icon UVs are pixel
     * rectangles divided by the texture size.
     */
    static HashMap<String, BlockTempleteParams> BLOCKTEMPLETE = new HashMap<String, BlockTempleteParams>() {
        {
            put(TAG.BTN_WAIT_TAG, new BlockTempleteParams(0, false, false, false, null,
                    new RectF(
                            394.0f / MAINICONSKIN_W,
                            310.0f / MAINICONSKIN_H,
                            502.0f / MAINICONSKIN_W,
                            361.0f / MAINICONSKIN_H
                    )));
            put(TAG.BTN_END_TAG, new BlockTempleteParams(0, true, false, false, null,
                    new RectF(
                            578.0f / MAINICONSKIN_W,
                            366.0f / MAINICONSKIN_H,
                            686.0f / MAINICONSKIN_W,
                            417.0f / MAINICONSKIN_H
                    )));
            put(TAG.BTN_IF_TAG, new BlockTempleteParams(2, false, false, false, new Vec2(
                    DEFAULT_BLOCK_WIDTH * 2.0f,
                    DEFAULT_BLOCK_HEIGHT / 2.0f),
                    new RectF(
                            394.0f / MAINICONSKIN_W,
                            422.0f / MAINICONSKIN_H,
                            502.0f / MAINICONSKIN_W,
                            473.0f / MAINICONSKIN_H
                    )));
            put(TAG.BTN_LOOP_TAG, new BlockTempleteParams(1, false, false, false, new Vec2(
                    DEFAULT_BLOCK_WIDTH / 2.0f + DEFAULT_BLOCK_HEIGHT,
                    DEFAULT_BLOCK_HEIGHT / 2.0f),
                    new RectF(
                            578.0f / MAINICONSKIN_W,
                            310.0f / MAINICONSKIN_H,
                            686.0f / MAINICONSKIN_W,
                            361.0f / MAINICONSKIN_H)
                    ));
            put(TAG.BTN_IFLOOP_TAG, new BlockTempleteParams(1, false, false, false, new Vec2(
                    DEFAULT_BLOCK_WIDTH * 2.0f,
                    DEFAULT_BLOCK_HEIGHT / 2.0f),
                    new RectF(
                            578.0f / MAINICONSKIN_W,
                            310.0f / MAINICONSKIN_H,
                            686.0f / MAINICONSKIN_W,
                            361.0f / MAINICONSKIN_H)
                    ));
            put(TAG.BTN_OUTPUT_TAG, new BlockTempleteParams(0, false, false, false, new Vec2(
                    DEFAULT_BLOCK_WIDTH * 2.0f,
                    DEFAULT_BLOCK_HEIGHT / 2.0f),
                    new RectF(
                            394.0f / MAINICONSKIN_W,
                            366.0f / MAINICONSKIN_H,
                            502.0f / MAINICONSKIN_W,
                            417.0f / MAINICONSKIN_H
                    )));
            put(TAG.BTN_START_TAG, new BlockTempleteParams(0, false, true, true, null,
                    new RectF(
                            578.0f / MAINICONSKIN_W,
                            422.0f / MAINICONSKIN_H,
                            686.0f / MAINICONSKIN_W,
                            473.0f / MAINICONSKIN_H
                    )));
        }
    };

    static {
        // Builds both nine-piece UV tables from 50-pixel corners. Middle rows and columns are
        // inset by 51 pixels from each end: for the edge variant the middle column spans 74..122
        // and the middle row 552..600, with rows at 501..551 and 601..651.
        float uv_left = FRAME_LEFT_EDGE;
        float uv_top = FRAME_TOP;
        float uv_right = uv_left + FRAMW_WIDTH;
        float uv_bottom = uv_top + FRAMW_WIDTH;
        uvRectEdge = new RectF[]{
                new RectF(uv_left / MAINICONSKIN_W, uv_top / MAINICONSKIN_H, uv_right / MAINICONSKIN_W, uv_bottom / MAINICONSKIN_H)
                //L T R B
                , new RectF((uv_left + (FRAMW_WIDTH + 1)) / MAINICONSKIN_W, uv_top / MAINICONSKIN_H, (FRAME_RIGHT_EDGE - (1 + FRAMW_WIDTH)) / MAINICONSKIN_W, uv_bottom / MAINICONSKIN_H)
                , new RectF((FRAME_RIGHT_EDGE - FRAMW_WIDTH) / MAINICONSKIN_W, uv_top / MAINICONSKIN_H, FRAME_RIGHT_EDGE / MAINICONSKIN_W, uv_bottom / MAINICONSKIN_H)
                , new RectF(uv_left / MAINICONSKIN_W, (uv_top + (FRAMW_WIDTH + 1)) / MAINICONSKIN_H, uv_right / MAINICONSKIN_W, (FRAME_BOTTOM - (FRAMW_WIDTH + 1)) / MAINICONSKIN_H)
                , new RectF((FRAME_RIGHT_EDGE - FRAMW_WIDTH) / MAINICONSKIN_W, (uv_top + (FRAMW_WIDTH + 1)) / MAINICONSKIN_H, FRAME_RIGHT_EDGE / MAINICONSKIN_W, (FRAME_BOTTOM - (FRAMW_WIDTH + 1)) / MAINICONSKIN_H)
                , new RectF(uv_left / MAINICONSKIN_W, (FRAME_BOTTOM - FRAMW_WIDTH) / MAINICONSKIN_H, uv_right / MAINICONSKIN_W, FRAME_BOTTOM / MAINICONSKIN_H)
                , new RectF((uv_left + (FRAMW_WIDTH + 1)) / MAINICONSKIN_W, (FRAME_BOTTOM - FRAMW_WIDTH) / MAINICONSKIN_H, (FRAME_RIGHT_EDGE - (1 + FRAMW_WIDTH)) / MAINICONSKIN_W, FRAME_BOTTOM / MAINICONSKIN_H)
                , new RectF((FRAME_RIGHT_EDGE - FRAMW_WIDTH) / MAINICONSKIN_W, (FRAME_BOTTOM - FRAMW_WIDTH) / MAINICONSKIN_H, FRAME_RIGHT_EDGE / MAINICONSKIN_W, FRAME_BOTTOM / MAINICONSKIN_H)
                , new RectF((uv_left + (FRAMW_WIDTH + 1)) / MAINICONSKIN_W, (uv_top + (FRAMW_WIDTH + 1)) / MAINICONSKIN_H, (FRAME_RIGHT_EDGE - (1 + FRAMW_WIDTH)) / MAINICONSKIN_W, (FRAME_BOTTOM - (FRAMW_WIDTH + 1)) / MAINICONSKIN_H)
        };
        // The round table changes only the horizontal range, giving a middle column of 258..306;
        // top and bottom are reused from the edge table.
        uv_left = FRAME_LEFT_ROUND;
        uv_right = uv_left + FRAMW_WIDTH;
        uvRectRound = new RectF[]{
                new RectF(uv_left / MAINICONSKIN_W, uv_top / MAINICONSKIN_H, uv_right / MAINICONSKIN_W, uv_bottom / MAINICONSKIN_H)
                //L T R B
                , new RectF((uv_left + (FRAMW_WIDTH + 1)) / MAINICONSKIN_W, uv_top / MAINICONSKIN_H, (FRAME_RIGHT_ROUND - (1 + FRAMW_WIDTH)) / MAINICONSKIN_W, uv_bottom / MAINICONSKIN_H)
                , new RectF((FRAME_RIGHT_ROUND - FRAMW_WIDTH) / MAINICONSKIN_W, uv_top / MAINICONSKIN_H, FRAME_RIGHT_ROUND / MAINICONSKIN_W, uv_bottom / MAINICONSKIN_H)
                , new RectF(uv_left / MAINICONSKIN_W, (uv_top + (FRAMW_WIDTH + 1)) / MAINICONSKIN_H, uv_right / MAINICONSKIN_W, (FRAME_BOTTOM - (FRAMW_WIDTH + 1)) / MAINICONSKIN_H)
                , new RectF((FRAME_RIGHT_ROUND - FRAMW_WIDTH) / MAINICONSKIN_W, (uv_top + (FRAMW_WIDTH + 1)) / MAINICONSKIN_H, FRAME_RIGHT_ROUND / MAINICONSKIN_W, (FRAME_BOTTOM - (FRAMW_WIDTH + 1)) / MAINICONSKIN_H)
                , new RectF(uv_left / MAINICONSKIN_W, (FRAME_BOTTOM - FRAMW_WIDTH) / MAINICONSKIN_H, uv_right / MAINICONSKIN_W, FRAME_BOTTOM / MAINICONSKIN_H)
                , new RectF((uv_left + (FRAMW_WIDTH + 1)) / MAINICONSKIN_W, (FRAME_BOTTOM - FRAMW_WIDTH) / MAINICONSKIN_H, (FRAME_RIGHT_ROUND - (1 + FRAMW_WIDTH)) / MAINICONSKIN_W, FRAME_BOTTOM / MAINICONSKIN_H)
                , new RectF((FRAME_RIGHT_ROUND - FRAMW_WIDTH) / MAINICONSKIN_W, (FRAME_BOTTOM - FRAMW_WIDTH) / MAINICONSKIN_H, FRAME_RIGHT_ROUND / MAINICONSKIN_W, FRAME_BOTTOM / MAINICONSKIN_H)
                , new RectF((uv_left + (FRAMW_WIDTH + 1)) / MAINICONSKIN_W, (uv_top + (FRAMW_WIDTH + 1)) / MAINICONSKIN_H, (FRAME_RIGHT_ROUND - (1 + FRAMW_WIDTH)) / MAINICONSKIN_W, (FRAME_BOTTOM - (FRAMW_WIDTH + 1)) / MAINICONSKIN_H)
        };
        // Connector textures for the connected and disconnected looks, swapped by drawSprite.
        jointUV_connect = new RectF(576.0f / MAINICONSKIN_W, 672.0f / MAINICONSKIN_H, 725.0f / MAINICONSKIN_W, 817.0f / MAINICONSKIN_H);
        jointUV_disconnect = new RectF(211.0f / MAINICONSKIN_W, 672.0f / MAINICONSKIN_H, 360.0f / MAINICONSKIN_W, 817.0f / MAINICONSKIN_H);
        DO_R = 0.84313726f;
        DO_G = 0.9019608f;
        DO_B = 0.627451f;
        DONOT_R = 0.627451f;
        DONOT_G = 0.627451f;
        DONOT_B = 0.627451f;
        SEL_R = 0.9607843f;
        SEL_G = 0.6862745f;
        SEL_B = 0.49019608f;
        DRAGING_R = 0.640625f;
        DRAGING_G = 0.59765625f;
        DRAGING_B = 0.87890625f;
    }

    /**
     * Set once per column in the constructor: CENTER for a single slot, LEFT and RIGHT for two.
     */
    enum ALIGNMENT_TYPE {
        LEFT,
        CENTER,
        RIGHT
    }

    /**
     * Layout of one child column in world units; an inner class, so each instance belongs to its
     * BodySprite. setBoxScale reads centerOffset, leftMax and rightMax to size the fixtures, and
     * drawSprite reads xOffset, blockWidth and height to place connectors and bars.
     */
    public class ChildRectClass {
        final ALIGNMENT_TYPE alignment_type;
        float leftMax;//shift
        float rightMax;//shift
        float centerOffset;
        float blockWidth;
        float xOffset;
        int height;
        boolean hasWideBlock;

        public ChildRectClass(ALIGNMENT_TYPE alignment_type) {
            this.alignment_type = alignment_type;
        }
    }
}
