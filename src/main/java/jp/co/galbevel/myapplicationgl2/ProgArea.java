/*
 * Keeps a JBox2D world in which each program block is a BodySprite, and lays the blocks out as
 * trees built from child and next joints. Dragging a block attaches it to the top wall with a
 * mouse joint. Each change triggers a relayout in UpdateWidth, which first measures every tree
 * with checkChildlenLength, then places its bodies with UpdateBlockPos, and finally resizes the
 * scroll range. The undo, restore and crash-rescue paths all rebuild the world from UndoBuffer
 * snapshots through undobufferToBodySprite. The slot parameter table is read from a CSV asset and
 * must exist before makeSlot runs. scroll, scale and the visible ratios SCR_W/SCR_H tie input
 * conversion, clamping and scrollbar drawing together.
 */
package jp.co.galbevel.myapplicationgl2;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.jbox2d.callbacks.QueryCallback;
import org.jbox2d.collision.AABB;
import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.collision.shapes.ShapeType;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.Filter;
import org.jbox2d.dynamics.Fixture;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.contacts.Contact;
import org.jbox2d.dynamics.joints.DistanceJoint;
import org.jbox2d.dynamics.joints.DistanceJointDef;
import org.jbox2d.dynamics.joints.Joint;
import org.jbox2d.dynamics.joints.MouseJoint;
import org.jbox2d.dynamics.joints.MouseJointDef;

import jp.co.galbevel.myapplicationgl2.usb.MemMap;

public  class ProgArea extends BGArea{
	/**
	 * Collision filter bits. BLOCK is bit 0, WALL is bit 1 and GROUP starts at bit 4, so
	 * getBlockGroupBit(2) gives 0x40. Resting blocks mask BLOCK|WALL and so collide with each
	 * other and with the wall. A dragged block masks only WALL, so it passes through the other
	 * blocks.
	 */
	public static class COLLITION_CATEGORY{
		static int BLOCK = 0x0001;
		static int GROUP = 0x0010;
		static int WALL = 0X0002;
		static int WALL_CATEGORY_BIT = WALL;
		static int BASIC_BLOCK_CATEGORY_BIT = BLOCK;
		static int BASIC_BLOCK_MASK_BIT = BLOCK | WALL;
		static int DRAGING_BLOCK_MASK_BIT = WALL;
		static int getBlockGroupBit(int n){ return GROUP<<n;}
	}
	/**
	 * Width in pixels of the band along each edge where auto-scroll starts; AUTOSCROLL_VELOCITY is
	 * the speed reached at the very edge.
	 */
	private static float AUTOSCROLL_START_TH = 90.f;
	private static float AUTOSCROLL_VELOCITY = 12.f;
	private static int BLOCK_NUM_MAX = 200;
	private static float GROUNDFRECTION = .8f;
	private static float SCROLLFRECTION = .9f;
	private static float WALL_WIDTH = 50;
	public static float SCALE_MAX = 1f;
	/**
	 * Zoom limits. SCALE_MIN is about 0.208 and DEFAULTSCALE about 0.333, with 1 as the maximum.
	 */
	public static float SCALE_MIN = 1/6f*1.25f;
	public static float DEFAULTSCALE = 1/6f*2f;
	/**
	 * The smallest scrollable content is this many times the visible area in each direction.
	 */
	public static float SCREEN_SIZE_RATE = 6.f;
	private static int SCROLL_ALPHA_CNT_NUM = 5;
	private static float SCROLL_BASE_ALPHA = .11f;
	/**
	 * The scrollbar alpha varies between SCROLL_BASE_ALPHA (0.11) and 0.11+0.19 = 0.30, over
	 * SCROLL_ALPHA_CNT_NUM frames.
	 */
	private static float SCROLL_ADD_ALPHA = .3f-SCROLL_BASE_ALPHA;

	/**
	 * Size of the scrollable content in screen pixels at scale 1. SCROLL_LEFT_OFFSET is zero or
	 * negative and extends the range left of the origin when blocks lie there.
	 */
	private  float SCROLL_WIDTH;
	private float SCROLL_LEFT_OFFSET;
	private  float SCROLL_HEIGHT;
	private float SCROLL_WIDTH_MIN;
	private float SCROLL_HEIGHT_MIN;
	
	

	/**
	 * Orders a block that is not ignoring collisions before one that is. Every other pair returns
	 * 1, so the comparator never reports two blocks as equal.
	 */
	public class BodySpriteComparator implements Comparator<BodySprite>{

		@Override
		public int compare(BodySprite lhs, BodySprite rhs) {
			if(lhs.collisionIgnore==false&&rhs.collisionIgnore==true)return -1;
			return 1;
		}
		
	}
    /**
     * Velocity and position iteration counts passed to World.step on each update.
     */
    private final int _v_iterations = 1;
    private final int _p_iterations = 1;
    public World _myWorld;
    
    /**
     * The connection target found by the last hit test (NEXT or a CHILD column index); it is
     * passed to drawSprite when blocks are drawn.
     */
    private CONNECTTG connecttg = new CONNECTTG(CONNECTTG.CONNECT_TARGET.CHILD, -1);
    private Undo.UndoBuffer[] undobuf;
    public Undo undo;
    /**
     * Zero gravity, so blocks move only through joints, teleports and the separation forces
     * applied in update.
     */
    public  final Vec2 gravity = new Vec2(0,0);
    public PointF scroll = new PointF();
    private float scale = 1f;
    public static Slot.SlotParamPair[][] slotParamPairTable;
    public  List<Slot> slots = new ArrayList<Slot>();
    /**
     * Per-frame scroll inertia in screen pixels, or null when no scroll is in progress. update
     * applies it and decays it.
     */
    PointF scrollVec = new PointF(10,10);
    /**
     * Mouse joint of the current drag. A non-null value means a drag is active, which isDrug
     * reports.
     */
    private  volatile MouseJoint iconJoint;
    /**
     * A newly created block that is still held under the finger. It stays out of the blocks list
     * until ChangeIconToBlock commits it.
     */
    private  volatile BodySprite iconBody;
    private boolean isColBanner;
    private Body selectedBody;
    private Vec2 mousePVec;
	/**
	 * Static wall body at the top of the world. It anchors the start block's distance joint and is
	 * body A of every mouse joint.
	 */
	private Body upsideWall;

	public final int slotParamPairTableWidth;
    public final int slotParamPairTableHeight;
    /**センサーパラメータのインスタンス*/
    public InputParams inputParamClass;

    public final Slot[] outputTypeSlots;
    public final Slot[] inputTypeSlots;
	private List<BodySprite> _blocks;
	private PointF mousePos;
	private boolean isExistDeadBlock;
	private boolean isOpeningError;

	private boolean isScrollMode;
	private int scrollAlphaCnt;
	private final float scrollBarWidth = 10;
	private final float scrollEdgeWidth = 5;
	private Sprite scrollEdge = new Sprite();
	private Sprite scrollBar = new Sprite();
	private PointF centerPosRate = new PointF(.5f, .5f);

	/**
	 * RECW/RECH are the visible area size. _RECW/_RECH are that size less 10 px on each side and
	 * serve as the scrollbar track. SCR_W/SCR_H are the fraction of the content visible at the
	 * current scale.
	 */
	private float RECW,RECH;
	private float _RECW,_RECH;
	private float SCR_W,SCR_H;
	/**
	 * Bounding box of the laid-out blocks, grown by setAreaRange in world units and converted to
	 * pixels at the end of UpdateWidth.
	 */
	private RectF areaRect = new RectF();
	/**
	 * Array copy of _blocks, rebuilt by setBlocks so iteration sees a stable snapshot.
	 */
	private BodySprite[] blocks;
	/**
	 * True when no dynamic body was awake after the last update, which lets update skip stepping
	 * the world.
	 */
	private boolean allSleep = false;
	private boolean isOpen = false;
	/**
	 * True when a pushUndo has happened since the last undo or redo, so the next UndoRedo must
	 * first save the current state.
	 */
	private boolean needPushRedo = true;
	
    /**
     * Replaces every block with the snapshot and returns false without touching anything if a next
     * or child index is out of range. Blocks are created in buffer order, so buffer index i maps
     * to bs[i]. Joints are added in a second pass because an index can point to a later entry.
     */
    public boolean undobufferToBodySprite(Undo.UndoBuffer[] buffer){
    	if(buffer==null)return false;
    	int allblock_num = buffer.length;
		for(Undo.UndoBuffer ub:buffer){
			// Example: with 3 entries, a next of 3 fails, while -1 means no link.
			if(ub.next!=-1 &&ub.next >= allblock_num)return false;
			if(ub.child!=null&&ub.child.length>0){
				for(int i =0;i<ub.child.length;i++){
					if(ub.child[i] != -1 &&ub.child[i] >= allblock_num)return false;
				}
			}
		}
    	//既存のブロックのスロットを削除
		if(getBlocks()!=null){
	    	for(BodySprite brock:getBlocks()){
	    		RemoveSlot(brock);
	    	}
		}
		destroyWorld();
		resetWorld();
		BodySprite[] bs = new BodySprite[buffer.length];
		//全ブロックの生成
		for(int i =0;i < buffer.length;i++){
			bs[i] = MakeBlock(buffer[i].type, new Vec2(buffer[i].x,buffer[i].y));
    		// The stored slot indices cover slots first and then outputSlot. For a block with 3
    		// slots, s = 4 sets outputSlot[1].
    		for(int s=0;s<buffer[i].slotIndex.length;s++){
				Slot buf_slot;
				if(s <bs[i].slots.length){
					buf_slot = bs[i].slots[s];
				}else{
					buf_slot = bs[i].outputSlot[s-bs[i].slots.length];
				}
    			buf_slot.setIndex(buffer[i].slotIndex[s]);
    			// Right after slot 0 receives its index, the shared type slots in slots[1]/[2] are
    			// rebound to match it, so the following indices land on the right slot objects.
    			if(s==0){
    				updateSlotLinkedIndex(bs[i]);
    			}
    		}
    		bs[i].THParam=buffer[i].th;
    		bs[i].useOutFalse =	buffer[i].useOutFalse;
		}
		for(int i = 0;i < buffer.length;i++){
			for(int j =0;j < buffer[i].child.length;j++){
				if(buffer[i].child[j]!=Undo.NULL_ID)
				{
					BodySprite childblock = bs[buffer[i].child[j]];
					// Self links are skipped so a block is never jointed to itself.
					if(!childblock.equals(bs[i]))
						bs[i].ConnectToChild(childblock, _myWorld, true, j);
				}
			}
			if(buffer[i].next!=Undo.NULL_ID){
				BodySprite nextblock = bs[buffer[i].next];
				if(!nextblock.equals(bs[i]))bs[i].ConnectToChild(nextblock, _myWorld, false, 0);
			}
			// A restored start block is pinned to the wall again, because destroyWorld removed its
			// old joint.
			if(TAG.BTN_START_TAG.contentEquals(buffer[i].type)){
				stickStartBlock(bs[i]);
			}
		}
		List<BodySprite> ll = new ArrayList<BodySprite>();
		ll.addAll(Arrays.asList(bs));
		this.setBlocks(ll);
		return true;
    }

	/**
     * コンストラクタ プロジェクト使用できるようにするために呼ぶ
     * 各種変数を初期化する
     * */
    public ProgArea(Context context,int x,int y,int w,int h,int color,int baseprio, Undo.UndoBuffer[] buffer) {
        super(context,x,y,w,h,color,baseprio);

        // AREA_RECT_W/H are used as the right and bottom edges, so subtracting X/Y gives the
        // visible size.
        RECW = AREA_RECT_W - AREA_RECT_X;
        RECH = AREA_RECT_H - AREA_RECT_Y;
    
        _RECW = RECW-10-10;
        _RECH = RECH-10-10;
        
        // Example: RECW 800 gives a minimum content width of 4800 px.
        SCROLL_WIDTH_MIN = RECW*SCREEN_SIZE_RATE;
        SCROLL_HEIGHT_MIN = RECH*SCREEN_SIZE_RATE;
        
        SCROLL_WIDTH =SCROLL_WIDTH_MIN;
        SCROLL_HEIGHT = SCROLL_HEIGHT_MIN;
    	ArrayList<BodySprite> ll = new ArrayList<BodySprite>();
        //定数定義
        final InputParams.SensorParam[] defaultSensorParams  = new InputParams.SensorParam[]{
        		new InputParams.SensorParam(InputParams.INPUT_TYPE.INPUT_SW, 2, 200, 800, false, false),
        		new InputParams.SensorParam(InputParams.INPUT_TYPE.INPUT_IR, 500, 75, 360, true,true),
        		new InputParams.SensorParam(InputParams.INPUT_TYPE.INPUT_MIC, 500, 80, 500, true,true)

        };
        //物理エンジンのインスタンス化
        resetWorld();
		// scale must be set before updateScaleRange, because that method calls updateScale(scale)
		// to compute SCR_W/SCR_H. With RECW 800 and width 4800: 800/0.333/4800 = 0.5 visible.
		scale = DEFAULTSCALE;
        updateScaleRange(0,SCROLL_WIDTH_MIN,SCROLL_HEIGHT_MIN);
        
        inputParamClass = new InputParams(mContext,defaultSensorParams);
        scrollBar.setRGBA(1, 1, 1, SCROLL_BASE_ALPHA);
        scrollEdge.setRGBA(1, 1, 1, SCROLL_BASE_ALPHA);
        // UV rectangles are given in pixel coordinates of the skin texture and divided by its size
        // to get 0..1 coordinates.
        scrollBar.setUV(new RectF(44/BodySprite.MAINICONSKIN_W,672/BodySprite.MAINICONSKIN_H,124/BodySprite.MAINICONSKIN_W,821/BodySprite.MAINICONSKIN_H));
        scrollEdge.setUV(new RectF(23/BodySprite.MAINICONSKIN_W,672/BodySprite.MAINICONSKIN_H,43/BodySprite.MAINICONSKIN_W,821/BodySprite.MAINICONSKIN_H));
        // The bar base is one unit long and scrollBarWidth high; getVertex_structs stretches it
        // through scale_w.
        scrollBar.base = new RectF(-.5f, scrollBarWidth/2, .5f, -scrollBarWidth/2);
        scrollEdge.base = new RectF(-scrollEdgeWidth/2, scrollBarWidth/2, scrollEdgeWidth/2, -scrollBarWidth/2);
        
        final PointF startPos = new PointF(0.5f,.0f);

        AssetManager assetManager = mContext.getResources().getAssets();
        String str = "";
    	List<String[]> bufArray = new ArrayList<String[]>();
    	try {
    		InputStream is = assetManager.open(mContext.getResources().getString(R.string.csv_path));
    		BufferedReader br = new BufferedReader(new InputStreamReader(is));
    		while ((str = br.readLine()) != null) {
    			// A limit of -1 keeps trailing empty fields, so every row keeps its full number of
    			// columns.
    			String[] s = str.split(",", -1);
    			if(s.length>0){
    				bufArray.add(s);
    			}

    		}
    		// On IOException only the trace is printed, and the rows read so far are still used.
    		is.close();
    		br.close();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	// Every three CSV columns form one (name, int, float) entry. Width is the first row's
    	// field count / 3 (9 fields give 3), and the table is indexed [column group][row]. Each
    	// row is expected to have at least as many fields as the first.
    	if(bufArray.size()>0){
            slotParamPairTableWidth = bufArray.get(0).length/3;
            slotParamPairTableHeight = bufArray.size();
            slotParamPairTable =  new Slot.SlotParamPair[slotParamPairTableWidth][];
            for(int i =0;i<slotParamPairTableWidth;i++){
            	slotParamPairTable[i] = new Slot.SlotParamPair[slotParamPairTableHeight];
            }
            for(int i =0;i<slotParamPairTableHeight;i++){
            	String[] smallStr = bufArray.get(i);
            	for(int j =0;j<slotParamPairTableWidth;j++){
            		int addColumn = j*3;
            		int intres = addColumn+1;
            		int floatres = addColumn+2;
            		String stringName = smallStr[addColumn];
            		int intrel = 0;
        			if(smallStr[intres]!=null&&smallStr[intres].length()>0){
        				// The int field accepts hex with a 0x prefix or decimal; an empty field
        				// stays 0.
        				if(smallStr[intres].startsWith("0x")){
            				intrel = Integer.parseInt(smallStr[intres].substring(2),16);
            			}else{
            				intrel = Integer.parseInt(smallStr[intres]);
            			}
        			}
            		float floatrel = 0;
        			if(smallStr[floatres]!=null&&smallStr[floatres].length()>0){floatrel = Float.parseFloat(smallStr[floatres]);}
            		Slot.SlotParamPair spp = new Slot.SlotParamPair(stringName, intrel, floatrel);
            		// Stored transposed: CSV row i, group j goes to [j][i], which is the [s1][s2]
            		// order makeSlot reads.
            		slotParamPairTable[j][i] = spp;
            	}
            }
    	}else{
        	slotParamPairTableWidth = 0;
            slotParamPairTableHeight = 0;
        	slotParamPairTable = null;
    		
    	}
        // One shared type slot per output port and per analog input port. Every output or if block
        // points at these objects instead of owning its own.
        outputTypeSlots = new Slot[MemMap.OUTPUT_PORT_NUM];
        for(int i = 0; i<outputTypeSlots.length;i++){
            outputTypeSlots[i] = makeSlot("outputType"+(i+1), 0, 0, 19, 3, true);
        }
        inputTypeSlots = new Slot[InputParams.AN_PORTS];
        for(int i = 0; i<inputTypeSlots.length;i++){
            inputTypeSlots[i] = makeSlot("inputType"+(i+1), 0, 0, 11, 3, true);
        }
        
        initUndo();
        
        
        // Without a snapshot the area starts with just the pinned start block.
        if(buffer==null){
        	BodySprite start = makeStartBlock();
        	stickStartBlock(start);

        	ll.add(start);
        	this.setBlocks(ll);
        }else{//前回の情報から起動
        	try {
            	undobufferToBodySprite(buffer);
            	UpdateWidth();
				// The saved dirty flag is applied after the restore, so the restore itself does
				// not decide whether the program counts as modified.
				undo.setDirty(GLSurf.loadDirtyFlag(mContext));
			}catch (Exception e) {//レスキュー
				destroyWorld();
				resetWorld();
	        	BodySprite start = makeStartBlock();
	        	stickStartBlock(start);
	            List<BodySprite> startbody = new ArrayList<BodySprite>();
	            startbody.add(start);
	        	setBlocks(startbody);
				isOpeningError = true;
			}
        }
        // (0.5, 0) centres the view horizontally at the top of the content.
        setFocusPoint(startPos);
    }   
    
    /**
     * Restarting the counter makes getVertex_structs fade the scrollbar toward bright (scroll
     * mode) or dim over the next SCROLL_ALPHA_CNT_NUM frames.
     */
    public void setIsScrollMode(boolean isMode){
    	isScrollMode = isMode;
    	scrollAlphaCnt = SCROLL_ALPHA_CNT_NUM;
    }
    public BodySprite[] getBlocks() {
		return blocks;
	}
	/**
	 * Every replacement of the block list must come through here so _blocks and the blocks array
	 * stay in step.
	 */
	public void setBlocks(List<BodySprite> block) {
		_blocks = block;
		blocks = block.toArray(new BodySprite[]{});
	}

    /**センサーパラメータを更新する
     * 
     * @param p 上書きする値
     * @param s 上書き対象*/
	public void setInputParams(int[] p,int s){
		inputParamClass.updateParams(p,s);
	}
	/**
	 * Shrinks the content back to its minimum size with no left offset.
	 */
	public void initScroll(){
		updateScaleRange(0,SCROLL_WIDTH_MIN, SCROLL_HEIGHT_MIN);
	}
	
	public void initUndo(){
	    undo = new Undo();
	}
	
	/**
	 * Saves the current snapshot, the dirty flag and the scroll/scale. Nothing is saved while undo
	 * is null.
	 */
	public void saveTempleteFile(){
		if(undo!=null){
			GLSurf.saveTempleteProgramFile(undo.bodySpriteToUndoBuffer(this.getBlocks()), mContext);	
			GLSurf.saveDirtyFlag(mContext, undo.isDirty());
			GLSurf.saveFocusSetting(mContext, scroll, scale);
		}
	}
	
    /**
     * Creates an empty world with a static wall. setAsBox takes half extents, so the box is 2000×
     * the content width wide and 2·WALL_WIDTH high. It is centred at y = -WALL_WIDTH, which puts
     * its bottom edge at y = 0.
     */
    private void resetWorld(){
    	_myWorld = new World(gravity);
        Vec2 wallPVec = GLRenderer.ScreenToWorld(new PointF(SCROLL_WIDTH-SCROLL_LEFT_OFFSET,SCROLL_HEIGHT),1);
        PolygonShape wallbox = new PolygonShape();
        wallbox.setAsBox(1000*wallPVec.x, WALL_WIDTH);
        BodyDef def = new BodyDef();
        def.position.set(wallPVec.x/2,-WALL_WIDTH);
        
        upsideWall = _myWorld.createBody(def);
        upsideWall.createFixture(wallbox, 5.0f);
        Filter fil = upsideWall.getFixtureList().getFilterData();
        // The wall only sets its category; its mask stays the default, so it meets both resting
        // and dragged blocks.
        fil.categoryBits = COLLITION_CATEGORY.WALL_CATEGORY_BIT; 
        upsideWall.getFixtureList().setFilterData(fil);
    }
    
    public boolean isOpeningError(){
    	return isOpeningError;
    }
    /**
     * Resets the content size to the new area and then relayouts. UpdateWidth grows the size again
     * to fit the blocks and reapplies the scale.
     */
    public void updateScrollSize(int w,int h){
    	AREA_RECT_W = w;
    	AREA_RECT_H = h;
    	
        RECW = AREA_RECT_W - AREA_RECT_X;
        RECH = AREA_RECT_H - AREA_RECT_Y;
    
        _RECW = RECW-10-10;
        _RECH = RECH-10-10;
        
        SCROLL_WIDTH_MIN = RECW*SCREEN_SIZE_RATE;
        SCROLL_HEIGHT_MIN = RECH*SCREEN_SIZE_RATE;
        
        SCROLL_WIDTH =SCROLL_WIDTH_MIN;
        SCROLL_HEIGHT = SCROLL_HEIGHT_MIN;

        UpdateWidth();
    }
    
	/**
	 * Places the start block at the horizontal centre of the content, four block-plus-connector
	 * heights down, converting pixels to world units with RATIO.
	 */
	public BodySprite makeStartBlock() {
		return MakeBlock(TAG.BTN_START_TAG, new Vec2((SCROLL_WIDTH*.5f)/BodySprite.RATIO,(BodySprite.CONNECTOR_SIZE+BodySprite.DEFAULT_BLOCK_HEIGHT)*4/BodySprite.RATIO));
	}

	/**
	 * Moves the start block to its home position, then ties it to the wall with a zero-length
	 * distance joint. Both anchors come from the same world point, so the block is held where it
	 * was just placed. The joint is stored as pre.
	 */
	public void stickStartBlock(BodySprite startbody) {
		startbody.bodyUp.setTransform(new Vec2((SCROLL_WIDTH*.5f)/BodySprite.RATIO,(BodySprite.CONNECTOR_SIZE+BodySprite.DEFAULT_BLOCK_HEIGHT)*4/BodySprite.RATIO),0);
        DistanceJointDef jd = new DistanceJointDef();
        jd.initialize(upsideWall, startbody.bodyUp,
                new Vec2(),
                new Vec2(0,0));
        jd.dampingRatio = 1;
        jd.length = 0.0f;
        startbody.pre = (DistanceJoint)_myWorld.createJoint(jd);

	}
	/**
	 * The extra length comes from table entry [s1][s2]. Every slot made here is registered in
	 * slots, which getUpdateTextTexture scans.
	 */
	public Slot makeSlot(String n,int p,int s1,int s2,int s3,boolean c){
		Slot s = new Slot(n,p,s1,s2,s3,slotParamPairTable[s1][s2].addLength, c);
		slots.add(s);
		
		return s;
	}

	/**
	 * Returns the first block tagged as the start block, or null if there is none.
	 */
	public BodySprite getEntryBlock() {
		for(BodySprite sl:getBlocks()){
			if(sl.tag.contentEquals(TAG.BTN_START_TAG)){
				return sl;
			}
		}
		return null;
	}
	
	/**
	 * Removal does not keep the list order: the last slot moves into the freed position. Example:
	 * [a,b,c,d] minus b gives [a,d,c].
	 */
	public void deleteSlot(Slot slot){
		if(slots.contains(slot)){
			int index = slots.indexOf(slot);
			slots.remove(slot);
			if(index < slots.size()){
				Slot c = slots.get(slots.size()-1);
				slots.remove(c);
				slots.add(index, c);
			}
		}
	}
	/**センタースクロール用。
	 * @param p センタースクロールに使う点*/
	public void setCenterPosRate(PointF p){
		centerPosRate = new PointF((p.x -AREA_RECT_X)/RECW,(p.y - AREA_RECT_Y)/RECH);
	}
	/**すくろーる*/
	public void addScroll(float x,float y){
		// Pixel deltas are divided by scale to get content units, so a drag moves the content
		// exactly under the finger.
		setScroll(x/scale+scroll.x,y/scale+scroll.y);
	}
	
	/**すくろーる設定
	 * 移動できない位置の場合は移動可能な範囲に収める*/
	public void setScroll(float x,float y){
		// Clamps scroll.x to [0, content·(1−SCR_W)]. With width 4800 and SCR_W 0.5 the maximum is
		// 2400. When all content fits, the view stays at 0.
		if(SCR_W>=1){//スクロール領域全体が画面に収まるときは0に固定する
			scroll.x = 0;
		}else if(x < 0){
			scroll.x = 0;
		}else if(x > (SCROLL_WIDTH-SCROLL_LEFT_OFFSET)*(1-SCR_W)){
			scroll.x = (SCROLL_WIDTH-SCROLL_LEFT_OFFSET)*(1-SCR_W);
		}else{
			scroll.x = x;
		}
		if(y < 0||SCR_H>=1){
			scroll.y = 0;
		}else if(y > (SCROLL_HEIGHT)*(1-SCR_H)){
			scroll.y = (SCROLL_HEIGHT)*(1-SCR_H);
		}else{
			scroll.y = y;
		}
	}
	public float getScale(){
		return scale;
	}
	/**
	 * A positive l is ignored, and only a negative left extent becomes SCROLL_LEFT_OFFSET. Width
	 * and height never drop below their minimums.
	 */
	private void updateScaleRange(float l,float w,float h){
		if(w <SCROLL_WIDTH_MIN)
			SCROLL_WIDTH =SCROLL_WIDTH_MIN;
		else
			SCROLL_WIDTH = w;
		if(l>0)
			SCROLL_LEFT_OFFSET = 0;
		else
			SCROLL_LEFT_OFFSET = l;
		if(h<SCROLL_HEIGHT_MIN)
			SCROLL_HEIGHT =SCROLL_HEIGHT_MIN;
		else
			SCROLL_HEIGHT = h;
		updateScale(scale);
	}
	/**
	 * Zooms around centerPosRate. The visible span is computed before and after changing SCR_W,
	 * and the pivot fraction of the difference is added to scroll. Example: width 4800, RECW 800,
	 * scale 0.5→1: the span goes from 1600 to 800, and pivot 0.5 adds 400. Setting scrollVec to
	 * null also stops any inertia.
	 */
	public void updateScale(float s){

		// screenPos must be read before SCR_W/SCR_H are recomputed below.
		PointF screenPos = new PointF((SCROLL_WIDTH-SCROLL_LEFT_OFFSET)*SCR_W,SCROLL_HEIGHT*SCR_H);
		scrollVec = null;

		if (s < SCALE_MIN){
			s = SCALE_MIN;
		}
		else if(s>SCALE_MAX){
			s = SCALE_MAX;
		}
		scale = s;
		SCR_W=RECW/scale/(SCROLL_WIDTH-SCROLL_LEFT_OFFSET);
    	SCR_H=RECH/scale/(SCROLL_HEIGHT);
    	
		PointF screenPos2 = new PointF((SCROLL_WIDTH-SCROLL_LEFT_OFFSET)*SCR_W,SCROLL_HEIGHT*SCR_H);
		PointF panPos = new PointF(screenPos.x-screenPos2.x,screenPos.y-screenPos2.y);	
		scroll.x+=panPos.x*centerPosRate.x;
		scroll.y+=panPos.y*centerPosRate.y;

		if(SCR_W>=1){//スクロール領域全体が画面に収まるときは0に固定する
			scroll.x = 0;
		}else if(scroll.x < 0){
			scroll.x = 0;
		}else if(scroll.x > (SCROLL_WIDTH-SCROLL_LEFT_OFFSET)*(1-SCR_W)){
			scroll.x = (SCROLL_WIDTH-SCROLL_LEFT_OFFSET)*(1-SCR_W);
		}
		if(SCR_H>=1){
			scroll.y = 0;
		}else if(scroll.y < 0){
			scroll.y = 0;
		}else if(scroll.y > (SCROLL_HEIGHT)*(1-SCR_H)){
			scroll.y = (SCROLL_HEIGHT)*(1-SCR_H);
		}


	}
	/**
	 * p gives 0..1 fractions of the scroll range, the inverse of the focus point that pushUndo
	 * stores.
	 */
	public void setFocusPoint(PointF p){
		setScroll(p.x*(SCROLL_WIDTH-SCROLL_LEFT_OFFSET)*(1-SCR_W),p.y*(SCROLL_HEIGHT)*(1-SCR_H));
	}
	/**
	 * Applies the dragging state to a block and to everything below it through child and next
	 * joints. Dragged blocks collide only with the wall and are drawn in the top layer. Recursion
	 * skips blocks already at f, which keeps it from revisiting blocks.
	 */
	public void setChildsIgnoreFlag(BodySprite brock,boolean f){
		brock.collisionIgnore = f;

		Filter fil = brock.bodyUp.getFixtureList().getFilterData();
		if(f)
			fil.maskBits=COLLITION_CATEGORY.DRAGING_BLOCK_MASK_BIT;
		else
			fil.maskBits=COLLITION_CATEGORY.BASIC_BLOCK_MASK_BIT;
		brock.bodyUp.getFixtureList().setFilterData(fil);
		if(brock.bodyDown!=null)
			brock.bodyDown.getFixtureList().setFilterData(fil);


		for(int i =0;i<brock.child.length;i++){
			if(brock.child[i]!=null){
				Body child = brock.child[i].getBodyB();
				if(child.getUserData() instanceof BodySprite && ((BodySprite)child.getUserData()).collisionIgnore != f)
				{
					setChildsIgnoreFlag((BodySprite)child.getUserData(), f);
				}
			}
		}
		if(brock.next!=null){
			Body next = brock.next.getBodyB();
			if(next.getUserData() instanceof BodySprite && ((BodySprite)next.getUserData()).collisionIgnore != f)
			{
				setChildsIgnoreFlag((BodySprite)next.getUserData(), f);
			}
		}
	
	}
	/**
	 * The velocity is multiplied by scale and addScroll divides by it, so p is the content
	 * movement per frame.
	 */
	public void setScrollVelocity(PointF p){
		scrollVec = new PointF(p.x*scale,p.y*scale);
	}
    public boolean isDrug(){
    	return iconJoint!=null;
    }
    /**body:ばらっとするブロックの一番上*/
	public void cutDrugBlock(Body body) {
		if(body.getUserData() instanceof BodySprite){
			BodySprite pitem = (BodySprite)body.getUserData();
			if(pitem.pre != null)pitem.DisconnectFromChild(pitem.pre,_myWorld);
		}
		body.setAwake(true);
		UpdateWidth();
	}
	/**
	 * Converts the screen point to a content pixel (pos − area origin + (scroll + offset)·scale)
	 * and then to world units. The very large maxForce makes the body follow the target almost
	 * exactly.
	 */
	public void startDrug(Body body,PointF pos){
		PointF imagePos = new PointF();
		imagePos.x = pos.x - (AREA_RECT_X - (scroll.x + SCROLL_LEFT_OFFSET)*( scale));
		imagePos.y = pos.y - (AREA_RECT_Y - scroll.y*(scale));
		Vec2 wp = GLRenderer.ScreenToWorld(imagePos, scale);
		if(body!=null){
			MouseJointDef jointDef  = new MouseJointDef();
			jointDef.bodyA = upsideWall;
			jointDef.bodyB = body;
			jointDef.target.set(wp);
			jointDef.collideConnected = true;
		    jointDef.maxForce = 100000000.0f;
		    iconJoint = (MouseJoint)_myWorld.createJoint(jointDef);
		    if(body.getUserData() instanceof BodySprite)setChildsIgnoreFlag((BodySprite)body.getUserData(), true);
		}
	}

	/**
	 * Moves the joint target, then places the dragged block's chain directly with UpdateBlockPos
	 * instead of waiting for physics to pull it. Returns the dragged block, or null when no drag
	 * is active.
	 */
	public BodySprite moveDrag(PointF pos) {
		if(iconJoint!=null){
			PointF imagePos = new PointF();
			imagePos.x = pos.x - (AREA_RECT_X - (scroll.x + SCROLL_LEFT_OFFSET)*( scale));
			imagePos.y = pos.y - (AREA_RECT_Y - scroll.y*(scale));
			Vec2 wp = GLRenderer.ScreenToWorld(imagePos, scale);
			iconJoint.setTarget(wp);
			BodySprite item = (BodySprite) iconJoint.getBodyB().getUserData();
			UpdateBlockPos(item);
			return item;
		}
		return null;
	}
	
	/**
	 * Velocity is zeroed so the released block does not drift. Collisions come back on and the
	 * layout snaps.
	 */
	public BodySprite releaseDrug(){
		Body item = null;
		if(iconJoint!=null){
			 item = iconJoint.getBodyB();
			_myWorld.destroyJoint(iconJoint);
			item.setLinearVelocity(new Vec2());
			if(item.getUserData() instanceof BodySprite){
				setChildsIgnoreFlag((BodySprite)item.getUserData(),false);
				UpdateWidth();
			}
		}
		iconJoint = null;
		if(item!=null){
			return (BodySprite)item.getUserData();
		}
		return null;
	}
	
	public CONNECTTG getConnecttg() {
		return connecttg;
	}
	public Body getSelectedBody(){
		return selectedBody;
	}
	public boolean isColBanner(){
		return isColBanner;
	}
	
	/**
	 * Queries a square of ±boxsize world units (at least 0.1) around pvec. The first dynamic
	 * BodySprite body that is not being dragged wins, and returning false stops the query. That
	 * body is stored in selectedBody, and connecttg and isColBanner are set from it as side
	 * effects.
	 */
	private Body CollisionCheck(final PointF localPos,final Vec2 pvec,final float scale,float boxsize){
		AABB aabb = new AABB();
		if(boxsize<0.1f)boxsize = 0.1f;
		aabb.lowerBound.set(pvec.x-boxsize, pvec.y-boxsize);
		aabb.upperBound.set(pvec.x+boxsize, pvec.y+boxsize);
	    mousePVec = pvec;
	    mousePos= localPos;
	    selectedBody = null;
	    isColBanner = false;
		QueryCallback callback = new QueryCallback() {
			@Override
			public boolean reportFixture(Fixture fixture) {
				if (fixture.getBody().getType() == BodyType.DYNAMIC) {
					Body tempBody = fixture.getBody();
					if(tempBody.getUserData() instanceof BodySprite) {
						BodySprite bs = (BodySprite) tempBody.getUserData();
						if(bs.collisionIgnore == true)return true;
						// A hit on a block with no lower body, or on its lower body, targets NEXT;
						// a hit on its upper body targets one of its child columns.
						if(bs.bodyDown==null){
							connecttg = new CONNECTTG(CONNECTTG.CONNECT_TARGET.NEXT, 0);
						}else{
							if(tempBody.equals(bs.bodyDown)){
								connecttg = new CONNECTTG(CONNECTTG.CONNECT_TARGET.NEXT, 0);
							}else{
								Shape sp = fixture.getShape();
								
								if(ShapeType.POLYGON == sp.getType()){
									Vec2[]  vs = ((PolygonShape)sp).getVertices();
									// The mouse x is taken as a fraction across the polygon
									// (vs[2].x is its right half extent) and multiplied by the
									// column count. Example: half width 2, centre 10, mouse 11:
									// (1+2)/4 = 0.75, times 2 columns gives 1.5, truncated to 1,
									// then clamped to the valid range.
									int selectChild = (int)(((mousePVec.x-tempBody.getPosition().x+vs[2].x)/(vs[2].x*2))*((BodySprite)tempBody.getUserData()).child.length);
									if(selectChild < 0){
										selectChild = 0;
									}else if(selectChild >= ((BodySprite)tempBody.getUserData()).child.length){
										selectChild = ((BodySprite)tempBody.getUserData()).child.length-1;
									}
									connecttg = new CONNECTTG(CONNECTTG.CONNECT_TARGET.CHILD, selectChild);
								}
							}
						}
						
						PointF belSize;
						
						PointF pos1 = ((BodySprite)tempBody.getUserData()).getUpsideBannerPos();
						PointF pos2 = ((BodySprite)tempBody.getUserData()).getDownsideBannerPos();
						// Banner hit box half size: the icon's right/bottom extent times scale,
						// plus 10 px.
						belSize = new PointF(((BodySprite)tempBody.getUserData()).icon.base.right*scale+10, ((BodySprite)tempBody.getUserData()).icon.base.bottom*scale+10);
						// Reverses the localPos conversion, so mousePixel equals the original
						// screen point and can be compared with the banner positions in screen
						// pixels.
						PointF mousePixel = new PointF(mousePos.x+AREA_RECT_X - (scroll.x + SCROLL_LEFT_OFFSET)*( scale),mousePos.y+AREA_RECT_Y - scroll.y*( scale));
						if(pos1!=null&&Math.abs(mousePixel.x-pos1.x) < belSize.x&&Math.abs(mousePixel.y-pos1.y) < belSize.y){
							//参照スロット・出力エラーのbel選択
							isColBanner = true;
						}

						if(pos2!=null&&Math.abs(mousePixel.x-pos2.x) < belSize.x&&Math.abs(mousePixel.y-pos2.y) < belSize.y){
							//参照スロット・出力エラーのbel選択
							isColBanner = true;
						}
						selectedBody = tempBody;
						// Returning false ends the AABB query at this body.
						return false;
					}else{
						return true;
					}
				}
				else
				{
					return true;
				}
			}
	    };
    
	    _myWorld.queryAABB(callback, aabb);
		return selectedBody;
	}
	
	/**
	 * Hit test with the default half size of 0.6 world units.
	 */
	public boolean CollosionCheck_PointBody(PointF localPos){
		return CollosionCheck_PointBody(localPos,.6f);
	}
	/**
	 * Returns true when a block is under the screen point. As a side effect it updates
	 * selectedBody, connecttg and isColBanner through CollisionCheck.
	 */
	public boolean CollosionCheck_PointBody(PointF pos,float boxsize) {
		final PointF localPos = new PointF();
		localPos.x = pos.x - (AREA_RECT_X - (scroll.x + SCROLL_LEFT_OFFSET)*( scale));
		localPos.y = pos.y - (AREA_RECT_Y - scroll.y*( scale));
		final Vec2 pvec = GLRenderer.ScreenToWorld(localPos,scale);

		
	    Body tar = CollisionCheck(localPos, pvec,scale,boxsize);
	    if(tar!=null){
	    	Object u = tar.getUserData();
	    	if(u!=null && u instanceof BodySprite)
	    		return true;
	    }
		return false;
	}
	/**
	 * Only logs the world's body count and always returns false.
	 */
	public boolean isMaximumBlockNum(){
		Log.i("isMaximumBlockNum()", "now blocks is "+_myWorld.getBodyCount());
		return false;
	}
	/**
	 * Counts every body in the world, including the wall and the lower bodies of blocks.
	 */
	public int getBlockCount() {
		return _myWorld.getBodyCount();
	}
	
	/**
	 * Creates a new block under the finger and holds it with a mouse joint. It is kept in
	 * iconBody, outside the block list, and is drawn on top. Returns false, creating nothing, if a
	 * drag is already active.
	 */
	public boolean MakeIcon(String tagName,PointF pos){
		final PointF localPos = new PointF();
		localPos.x = pos.x - AREA_RECT_X +  (scroll.x+ SCROLL_LEFT_OFFSET)*(scale);
		localPos.y = pos.y - AREA_RECT_Y +  (scroll.y)*(scale);

		if(iconJoint==null){
			iconBody = MakeBlock(tagName, GLRenderer.ScreenToWorld(localPos,scale));
			if(iconBody != null){
				setChildsIgnoreFlag(iconBody,true);
				MouseJointDef jointDef  = new MouseJointDef();
				jointDef.bodyA = upsideWall;
				jointDef.bodyB = iconBody.bodyUp;
				// Loop and end blocks are held at their centre. Other blocks are held at the x of
				// vertex 0 plus a third of the default width.
				if(tagName.equals(TAG.BTN_LOOP_TAG)||tagName.equals(TAG.BTN_END_TAG)){
					jointDef.target.set(new Vec2(iconBody.bodyUp.getPosition().x,iconBody.bodyUp.getPosition().y));
				}else{
					jointDef.target.set(new Vec2(iconBody.bodyUp.getPosition().x+iconBody.getVerticesUp()[0].x+BodySprite.DEFAULT_BLOCK_WIDTH/3,iconBody.bodyUp.getPosition().y));
				}
				jointDef.collideConnected = true;
				jointDef.maxForce = 100000000.0f;
				iconJoint = (MouseJoint)_myWorld.createJoint(jointDef);
			}
			return true;
		}
		return false;
	}

	/**
	 * Per-block choice slots for output types; index 0..2 is selected by the shared output type
	 * slot.
	 */
	private Slot[] makeOutputSelectSlots(){
		Slot[] s = new Slot[3];
        s[0] = makeSlot("output selects light", 5, 0, 23, 11, false);
        s[1] = makeSlot("output selects motor", 15, 0, 35, 21, false);
        s[2] = makeSlot("output selects buzzer", 0, 0, 57, 8, false);
        return s;
	}
	/**
	 * Reads an integer resource and widens it to float; without a context it returns 0.
	 */
	public float getFloatFromResurce(int resId) {
		if(mContext!=null){
			return mContext.getResources().getInteger(resId);
		}
		return 0;
	}
	
    /**
     * Creates the block's bodies and attaches slots by tag. Each makeSlot call adds a registered
     * slot. Output and if blocks also reference the shared type slots, while other tags get no
     * slots here.
     */
    private BodySprite MakeBlock(String name,Vec2 pos) {
        BodySprite data = new BodySprite(name,pos,_myWorld);
        if (data.tag.contentEquals(TAG.BTN_OUTPUT_TAG))
        {
            Slot TextPanel_slot = makeSlot("output", 0, 0, 15, 3, false);
            data.outputSlot = makeOutputSelectSlots();
            
            // The third slot follows the current output type. For example, type index 1 selects
            // the motor choice slot.
            int idx = outputTypeSlots[0].getIndex();
            data.slots = new Slot[3];
            data.slots[0] = TextPanel_slot;
            data.slots[1] = outputTypeSlots[0];
            data.slots[2] = data.outputSlot[idx];
        }
        else if (data.tag.contentEquals(TAG.BTN_WAIT_TAG))
        {

            Slot wait_slot = makeSlot("wait time", 11, 1, 0, 69, false);
            data.slots = new Slot[1];
            data.slots[0] = wait_slot;

        }
        else if (data.tag.contentEquals(TAG.BTN_LOOP_TAG))
        {
            Slot loop_slot = makeSlot("loop count", 3, 2, 0, 101, false);
            data.slots = new Slot[1];
            data.slots[0] = (loop_slot);
        }
        else if (data.tag.contentEquals(TAG.BTN_IFLOOP_TAG))
        {
            Slot loop_slot = makeSlot("ifloop", 0, 0, 5, 5, false);            
            Slot input_slot = inputTypeSlots[0];
           	data.slots = new Slot[2];
            data.slots[0] = (loop_slot);
            data.slots[1] = (input_slot);
            data.outputSlot = new Slot[1];
    
            Slot output_loop_slot = makeSlot("loop count", 3, 2, 0, 101, false);
            data.outputSlot[0] = (output_loop_slot);

        }
        else if (data.tag.contentEquals(TAG.BTN_IF_TAG))
        {
            Slot if_slot = makeSlot("if", 0, 0, 0, 4, false);
            Slot input_slot = inputTypeSlots[0];
            data.slots = new Slot[2];
            data.slots[0] = (if_slot);
            data.slots[1] = (input_slot);
        }
        return data;
    }
    /**
     * Commits the held icon as a regular block. Its group number is the previous block count, its
     * mouse joint is destroyed and collisions are restored before the relayout. Returns null if
     * there is no icon.
     */
    public  BodySprite ChangeIconToBlock(){
		if(iconBody==null){
			return null;
		}
		BodySprite temp = iconBody;

		List<BodySprite> bl = new ArrayList<BodySprite>();
    	bl.addAll(Arrays.asList(getBlocks()));
		temp.setGroup(bl.size(), 1);
		bl.add(temp);
		setBlocks(bl);
		
		if(iconJoint!=null){
			_myWorld.destroyJoint(iconJoint);
			setChildsIgnoreFlag(iconBody,false);
		}
		iconBody=null;
		iconJoint=null;
		UpdateWidth();
		return temp;
    }

	/**
	 * Discards the held icon: frees its own (non-common) slots and removes its bodies from the
	 * world.
	 */
	public void DelIcon() {
		if(iconJoint != null){
			_myWorld.destroyJoint(iconJoint);
		}
		if(iconBody!= null){
			if(iconBody.slots!=null){
		    	for(int i =0;i<iconBody.slots.length;i++){
		    		if(iconBody.slots[i]!=null&&!iconBody.slots[i].isCommon){
		    	    deleteSlot(iconBody.slots[i]);	
		    		}

		    	}
			}
			if(iconBody.outputSlot!=null){
		    	for(int i =0;i<iconBody.outputSlot.length;i++){
		    		if(iconBody.outputSlot[i]!=null&&!iconBody.outputSlot[i].isCommon){
		    	    deleteSlot(iconBody.outputSlot[i]);	
		    		}

		    	}				
			}
			iconBody.RemoveMyself(_myWorld);
		}
		iconBody = null;
		iconJoint = null;
	}

    /**
     * Places every child column of data below its upper body, using rows of (connector + 2·half
     * height). A nested block takes maxBlockCount+1 rows, including its lower body. Returns the
     * last body of the column chosen at 944, which the caller joins to data's lower body with
     * ConnectUpdown.
     */
    public Body updateBlockPosChildlen(BodySprite data){
        Body bodybtm = data.bodyUp;
		int[] blocknum = new int[data.child.length];
		Vec2 childsside = new Vec2(data.bodyUp.getPosition());
        for(int i =0;i<data.child.length;i++){
        	Vec2 side = new Vec2(childsside);
        	BodySprite.ChildRectClass occ = data.childRectClasses[i];
        	// The horizontal start of a column comes from its alignment and from the extents
        	// measured in checkChildlenLength. LEFT and RIGHT start from the block's own edge
        	// vertex, inset by either the default width or the measured column width.
        	switch(occ.alignment_type){
                case CENTER:
                	side.x -= occ.centerOffset;
                    break;
                case LEFT:
                	if(!occ.hasWideBlock){
                		side.x +=data.getVerticesUp()[0].x+BodySprite.DEFAULT_BLOCK_WIDTH;
                	}else{
                		side.x +=data.getVerticesUp()[0].x+occ.blockWidth-occ.rightMax;
                	}
                	if(occ.centerOffset < 0)
                		side.x -= occ.centerOffset;
                    break;
                case RIGHT:
                	if(!occ.hasWideBlock){
                		side.x += data.getVerticesUp()[2].x-BodySprite.DEFAULT_BLOCK_WIDTH;
                    }else{
                		side.x +=data.getVerticesUp()[2].x-occ.blockWidth+occ.leftMax;
                    }
                	if(occ.centerOffset > 0)
                		side.x -= occ.centerOffset;
                    break;
        	}
            blocknum[i] = 0;
            boolean isonce = true;
            if(data.child[i] != null){
                Body body = data.child[i].getBodyB();
                BodySprite bs = (BodySprite)body.getUserData();
                
                while(true){
                    blocknum[i]++;
                    // The row-based y set here also overwrites the provisional position given to a
                    // next block at the end of the previous iteration.
                    bs.bodyUp.setTransform(new Vec2(side.x,side.y+blocknum[i]*(BodySprite.WORLD_CONNECTOR_SIZE+bs.templeteBlock.BaseWidth.y*2)), 0);
                    setAreaRange(bs);
                    if(isonce){
    					data.ConnectToChild(bs, _myWorld, true, i);
    					isonce = false;	
                    }
                    if(bs.child.length > 0){
                    	Body ret = updateBlockPosChildlen(bs);
                    	blocknum[i] += bs.maxBlockCount;
                    	blocknum[i]++;
                    	bs.bodyDown.setTransform(new Vec2(side.x,side.y+blocknum[i]*(BodySprite.WORLD_CONNECTOR_SIZE+bs.templeteBlock.BaseWidth.y*2)), 0);
                        setAreaRange(bs);
                    	bs.ConnectUpdown(_myWorld, ret);
                    }
                    // A block whose lower side is a slot shifts the following blocks left or
                    // right, depending on useOutFalse.
                    if(bs.isDownSideSlot){
                    	Vec2[] ret = bs.getVerticesDown();
                    	if(bs.useOutFalse){
                    		side.x += ret[0].x;
                    	}else{
                    		side.x += ret[2].x;
                    	}
                    }

                    if(bs.next!=null){
                        BodySprite tmp = (BodySprite)bs.next.getBodyB().getUserData();
                        Vec2 rvec = bs.bodyDown!=null?bs.bodyDown.getPosition():bs.bodyUp.getPosition();
    					float offsetx = rvec.x;
    					if(bs.isDownSideSlot){
	                    	if(bs.useOutFalse){
	                    		offsetx += bs.getVerticesDown()[0].x;
	                    	}else{
	                    		offsetx += bs.getVerticesDown()[2].x;
	                    	}
    					}
    					tmp.bodyUp.setTransform(new Vec2(offsetx,rvec.y+tmp.templeteBlock.BaseWidth.y*2+BodySprite.WORLD_CONNECTOR_SIZE), 0.0f);
                        setAreaRange(tmp);
                        bs.ConnectToChild(tmp, _myWorld, false, 0);
                        bs = (BodySprite)bs.next.getBodyB().getUserData();
                        continue;
                    }
                    //最も長い子の列の最下部を返す
                    Body lastBody = bs.bodyDown!=null?bs.bodyDown:bs.bodyUp;
                    // Column 0 is always taken first, and a later column replaces it only when it
                    // has more rows than column 0.
                    if(i==0 || blocknum[0] < blocknum[i]){
                    	bodybtm = lastBody;
                    }
                    // Records how far the column ends from data's lower body, moved a further 0.8
                    // of the side vertex for lower-side-slot blocks.
                    occ.xOffset = lastBody.getPosition().x - data.bodyDown.getPosition().x;
                    if(bs.isDownSideSlot){
                    	if(bs.useOutFalse){
                    		occ.xOffset += bs.getVerticesDown()[0].x*.8f;
                    	}else{
                    		occ.xOffset += bs.getVerticesDown()[2].x*.8f;
                    	}
                    }
                	break;
                }
            }
        }
    	return bodybtm;
    }

	/**
	 * Measures data recursively, depth first. For each child column it finds the left/right extent
	 * around the column centre, the row count and the end flag. Each nested level gets
	 * groupFloor+1 in the same group. maxBlockCount is the tallest column, used for positioning.
	 */
	public  void checkChildlenLength(BodySprite item,int groupIndex,int groupFloor,World w){
		item.setGroup(groupIndex, groupFloor);
		
		int[] blocknum = new int[item.child.length];
		item.maxBlockCount = 0;
		float connectEquallySize = BodySprite.WORLD_CONNECTOR_SIZE;
		// The connector width is split among the columns: with 2 columns each gets half. The
		// template width is also split, so width 4 gives leftMax = rightMax = 1 to start.
		if(item.child.length>1)connectEquallySize/=item.child.length;
		float equallySize = item.templeteBlock.BaseWidth.x/item.child.length;
        
		//子供のBODYをもとに幅を求める
        for(int i =0;i<item.child.length;i++){
        	item.childRectClasses[i].height = 0;
        	item.childRectClasses[i].centerOffset = 0;
        	item.childRectClasses[i].leftMax = equallySize/2;
        	item.childRectClasses[i].rightMax = equallySize/2;
			item.childRectClasses[i].xOffset = 0;
        	item.childRectClasses[i].hasWideBlock = false;
        	item.childEnd[i] = false;
        	blocknum[i] = 0;
            if(item.child[i] != null){
                Body bodyTmp = item.child[i].getBodyB();
                BodySprite bs = (BodySprite)bodyTmp.getUserData();
                groupFloor++;
                while(true){
                    blocknum[i]++;
                    bs.setGroup(groupIndex, groupFloor);
                    if(bs.child.length > 0){
                    	item.childRectClasses[i].hasWideBlock = true;
                    	checkChildlenLength(bs,groupIndex,groupFloor,w);
                    	blocknum[i] += bs.maxBlockCount;
                    	blocknum[i]++;
                    	float offsetLeft;
                    	float offsetRight;
                    	if(bs.child.length==1){
                    		// A nested block with one column adds its extents shifted by the
                    		// running centre offset. One with two columns contributes the full
                    		// width of each side.
                    		offsetLeft =bs.childRectClasses[0].leftMax - item.childRectClasses[i].centerOffset;
                    		offsetRight = bs.childRectClasses[0].rightMax+item.childRectClasses[i].centerOffset;
                    	}else{
                    		offsetLeft =bs.childRectClasses[0].leftMax + bs.childRectClasses[0].rightMax - item.childRectClasses[i].centerOffset;
                    		offsetRight = bs.childRectClasses[1].leftMax + bs.childRectClasses[1].rightMax+item.childRectClasses[i].centerOffset;
                    	}
                    	if(item.childRectClasses[i].leftMax < offsetLeft)item.childRectClasses[i].leftMax = offsetLeft;
                    	if(item.childRectClasses[i].rightMax < offsetRight)item.childRectClasses[i].rightMax = offsetRight;
                    	
                    	// A branch block with a following block shifts the column centre by half
                    	// its child width, to the left when useOutFalse. The extents grow so the
                    	// shifted centre stays covered.
                    	if(bs.isDownSideSlot&&bs.next!=null){
                    		float cfset=0;
                    		if(bs.useOutFalse){
                    			cfset -= bs.childRectClasses[0].blockWidth/2;
                    		}else{
                    			cfset += bs.childRectClasses[0].blockWidth/2;
                    		}
                    		item.childRectClasses[i].centerOffset+=cfset;
                    		if(item.childRectClasses[i].centerOffset - Math.abs(cfset) < - item.childRectClasses[i].leftMax){
                    			item.childRectClasses[i].leftMax = Math.abs(item.childRectClasses[i].centerOffset)+Math.abs(cfset);
                    			
                    		}else if(item.childRectClasses[i].centerOffset + Math.abs(cfset) > item.childRectClasses[i].rightMax){
                    			item.childRectClasses[i].rightMax = item.childRectClasses[i].centerOffset + Math.abs(cfset);
                    		}
                    	}
                    }else{
                    	// A child at least 1.5× the default width marks the column as wide, which
                    	// makes updateBlockPosChildlen align it by measured width.
                    	if(bs.templeteBlock.BaseWidth.x>=BodySprite.DEFAULT_BLOCK_WIDTH*1.5f){
                    		item.childRectClasses[i].hasWideBlock = true;
                    	}
                    	float offsetx = bs.bodyRect.x/2-item.childRectClasses[i].centerOffset;
                    	if(item.childRectClasses[i].leftMax < offsetx)item.childRectClasses[i].leftMax = offsetx;
                    	offsetx = bs.bodyRect.x/2+item.childRectClasses[i].centerOffset;
                    	if(item.childRectClasses[i].rightMax < offsetx)item.childRectClasses[i].rightMax = offsetx;
                    }
                    if(bs.next!=null){
                        bs = (BodySprite)bs.next.getBodyB().getUserData();
                        continue;
                    }
                    // childEnd records whether the last block in the column is a bottom block.
                    item.childEnd[i]= bs.isBottom; 
                    break;
                }
                groupFloor--;
            }
            item.childRectClasses[i].leftMax+=connectEquallySize;
            item.childRectClasses[i].rightMax+=connectEquallySize;
            item.childRectClasses[i].height = blocknum[i];
            if(item.maxBlockCount < blocknum[i])
            	item.maxBlockCount = blocknum[i];
        }
        //グループの再配置
        item.groupRange = item.setBoxScale(w);
        if(item.child.length>1){
        	float d = item.childRectClasses[0].blockWidth-item.childRectClasses[1].blockWidth;
        	item.childRectClasses[0].leftMax-=d/2;
        	item.childRectClasses[1].rightMax += d/2;
        }
	}
	/**
	 * Grows areaRect to cover the block's left and right vertices and its lowest edge. Left only
	 * decreases and right and bottom only increase; the top is not tracked.
	 */
	private void setAreaRange(BodySprite bs) {
		//bodyの横と下の最大値を求める
		float left;
		float right;
		float bottom;
		left = bs.bodyUp.getPosition().x+ bs.getVerticesUp()[0].x;
		right = bs.bodyUp.getPosition().x+ bs.getVerticesUp()[2].x;
		bottom = bs.bodyDown!=null?bs.bodyDown.getPosition().y	+bs.getVerticesDown()[2].y	:bs.bodyUp.getPosition().y	+bs.getVerticesUp()[2].y;
		if(areaRect.left > left ){
			areaRect.left = left;
		}
		if(areaRect.right < right){
			areaRect.right = right;
		}
		if(areaRect.bottom < bottom ){
			areaRect.bottom = bottom;
		}

		
	}

	/**
	 * Stacks a block chain vertically from bshost's current position and rejoins each next block
	 * after moving it. Example with equal heights: plain A is row 0; B, whose one column holds 2
	 * blocks, is row 1 with children in rows 2–3 and its lower body in row 4; the next block C is
	 * row 5.
	 */
	public void UpdateBlockPos(BodySprite bshost){
        Vec2 childpos = new Vec2(bshost.bodyUp.getPosition());
        int myPos = 0;
        BodySprite bs = bshost;
        while(true){
            bs.bodyUp.setTransform(new Vec2(childpos.x,childpos.y+myPos*(BodySprite.WORLD_CONNECTOR_SIZE+bs.templeteBlock.BaseWidth.y*2)), 0);
            setAreaRange(bs);
            if(bs.child.length > 0){
            	Body ret = updateBlockPosChildlen(bs);
            	myPos+=bs.maxBlockCount;
            	myPos++;
            	bs.bodyDown.setTransform(new Vec2(childpos.x,childpos.y+myPos*(BodySprite.WORLD_CONNECTOR_SIZE+bs.templeteBlock.BaseWidth.y*2)), 0);
                setAreaRange(bs);
            	bs.ConnectUpdown(_myWorld, ret);
            }
            if(bs.isDownSideSlot){
            	Vec2[] ret = bs.getVerticesDown();
            	if(bs.useOutFalse){
            		childpos.x += ret[0].x;
            	}else{
            		childpos.x += ret[2].x;
            	}
            }
            myPos++;
            if(bs.next!=null){
                BodySprite tmp = (BodySprite)bs.next.getBodyB().getUserData();
                Vec2 rvec = bs.bodyDown!=null?bs.bodyDown.getPosition():bs.bodyUp.getPosition();
				float offsetx = rvec.x;
                if(bs.isDownSideSlot){
                	offsetx += bs.useOutFalse?bs.getVerticesDown()[0].x:bs.getVerticesDown()[2].x;
                }
				tmp.bodyUp.setTransform(new Vec2(offsetx,rvec.y+tmp.templeteBlock.BaseWidth.y*2+BodySprite.WORLD_CONNECTOR_SIZE), 0.0f);
                setAreaRange(tmp);
                bs.ConnectToChild(tmp, _myWorld, false, 0);
                bs = (BodySprite)bs.next.getBodyB().getUserData();
                continue;
            }
            break;
        }
    }	
	/**
	 * Walks the next chain of data, giving every block data's group at floor 0 and measuring each
	 * block that has child columns.
	 */
	public void UpdateBlockWidth(World w,BodySprite data){
		int groupIndex = data.getGroup();
		int groupFloor = 0;
		BodySprite bs = data;
		while(true){
			bs.setGroup(groupIndex, groupFloor);
			if(bs.child.length>0)checkChildlenLength(bs, groupIndex, groupFloor, w);
	    	if(bs.next!=null){
	    		bs = (BodySprite)bs.next.getBodyB().getUserData();
	        }else{
	        	break;
	        }
		}
	}

    /**
     * Full relayout. Roots are blocks with isTop (put first) and blocks without a parent joint.
     * Each root gets its list position as group, is measured and then placed. The collected
     * bounds, padded by half a connector and converted to pixels, become the new scroll range.
     */
    public void UpdateWidth(){
    	float ad  = BodySprite.CONNECTOR_SIZE/2;
		areaRect = new RectF();
		// left starts at ad, so (left − ad) below is never positive and updateScaleRange can keep
		// it as the left offset.
		areaRect.left = ad;
    	List<BodySprite> topitems = new ArrayList<BodySprite>();
    	BodySprite[] tmplist = getBlocks();
    	for(BodySprite it:tmplist){
    		if(it!=null){
	    		if(it.isTop){
	        			topitems.add(0,it);
	    		}else if(it.pre == null){
	    			topitems.add(it);
	    		}
    		}
    	}
    	for(int i =0;i<topitems.size();i++){
    		BodySprite it = topitems.get(i);
            int groupIndex = i;
            int groupFloor = 0;
            it.setGroup(groupIndex, groupFloor);
            UpdateBlockWidth(_myWorld,it);
            UpdateBlockPos(it);

    	}
		areaRect.left = (areaRect.left-ad)*BodySprite.RATIO;
		areaRect.right = (areaRect.right+ad)*BodySprite.RATIO;
		areaRect.bottom = (areaRect.bottom+ad)*BodySprite.RATIO;
		updateScaleRange(areaRect.left,areaRect.right,areaRect.bottom);
		
        List<BodySprite> ll = new ArrayList<BodySprite>();
		ll.addAll(Arrays.asList(tmplist));
    	setBlocks(ll);
    }


	/**
	 * Only marks the block; ClearBlocks removes it later. Blocks not in the list return false.
	 */
	public boolean KillBlock(BodySprite item){
		if(_blocks.contains(item))
			return item.setDeadFlag();
		return false;
	}
    /**
     * Shared (common) type slots are kept, because other blocks still use them.
     */
    private void RemoveSlot(BodySprite item) {
    	if(item.slots!=null){
	    	for(int i =0;i<item.slots.length;i++){
	    		if(item.slots[i]!=null&&!item.slots[i].isCommon){
	    	    deleteSlot(item.slots[i]);	
	    		}
	
	    	}
    	}
		if(item.outputSlot!=null){
	    	for(int i =0;i<item.outputSlot.length;i++){
	    		if(item.outputSlot[i]!=null&&!item.outputSlot[i].isCommon){
	    	    deleteSlot(item.outputSlot[i]);	
	    		}
	
	    	}				
		}
    }
    /**
     * Cuts item out of the tree. Its first child chain, or its next block if it has no child,
     * takes its place under the parent, in the same child column or as next. Other child columns
     * are detached. When a child chain was moved up, item's old next block is appended to that
     * chain's end. Example: P→X, X child C1→C2, X next N gives P→C1→C2→N.
     */
    private void reconnectHelper(BodySprite item){

    	BodySprite child =null,next= null,parent=null;
    	boolean isFirstChild = false;
        int parentNo=0;
        boolean isChild = false;
    	boolean hasChild=false, isArray = false;
        if(item.child!= null && item.child.length>0){
        	if(item.child[0] != null){
        		hasChild=true;
        		child = (BodySprite)item.child[0].getBodyB().getUserData();
                item.DisconnectFromChild(item.child[0],_myWorld);
            	if(item.next!=null){
            		next = (BodySprite)item.next.getBodyB().getUserData();
            	}
        		isFirstChild = true;
        	}
        	if(item.child.length>1)isArray = true;
        }
        if(child == null&& item.next != null){
    		hasChild=true;
    		child = (BodySprite)item.next.getBodyB().getUserData();
            item.DisconnectFromChild(item.next,_myWorld);
        }
        
    	if(item.pre != null){
    		// The parent joint's body A belongs to the parent; whether item is its next or one of
    		// its columns decides how the replacement is reattached.
    		parent = (BodySprite)item.pre.getBodyA().getUserData();
    		if(item.pre.equals(parent.next)){
    			item.DisconnectFromChild(item.pre,_myWorld);
    		}else{
    			for(int i =0;i<parent.child.length;i++){
    				if(item.pre.equals(parent.child[i])){
                        item.DisconnectFromChild(item.pre,_myWorld);
    					isChild = true;
    					parentNo = i;
    					break;
    				}
    			}
        	}
    	}
    	
    	if(parent!=null && child!=null){
        	parent.ConnectToChild(child, _myWorld, isChild, parentNo);

    	}
    	
    	if(isArray){
        	for(int i =1;i<item.child.length;i++){
        		if(item.child[i]!=null)item.DisconnectFromChild(item.child[i],_myWorld);
        	}   		
    	}
    	
    	if(hasChild&&isFirstChild){
    		while(child.next!=null){
    			child = (BodySprite)child.next.getBodyB().getUserData();
    		}
    		if(next!=null)item.DisconnectFromChild(item.next,_myWorld);
    		if(child!=null && next!=null)child.ConnectToChild(next, _myWorld, false, 0);
    	}
    }
	/**
	 * Within 90 px of an edge the scroll speed ramps linearly up to 12. Example: 45 px from the
	 * left edge gives −(1−0.5)·12 = −6. The point is clamped to the area first.
	 */
	public void setAutoAcroll(PointF mp) {
		
		PointF localPos = new PointF(mp.x -AREA_RECT_X,mp.y - AREA_RECT_Y);
		PointF vec = new PointF();
		if(localPos.x < 0)localPos.x =0;else if(localPos.x > RECW)localPos.x =RECW;
		if(localPos.y < 0)localPos.y =0;else if(localPos.y > RECH)localPos.y =RECH;
		if(localPos.x < AUTOSCROLL_START_TH){
			vec.x = -(1 - (localPos.x/AUTOSCROLL_START_TH))*AUTOSCROLL_VELOCITY;
		}else if(localPos.x > RECW - AUTOSCROLL_START_TH){
			vec.x = (1 - (RECW-localPos.x)/AUTOSCROLL_START_TH)*AUTOSCROLL_VELOCITY;
		}
		if(localPos.y < AUTOSCROLL_START_TH){
			vec.y = -(1 - (localPos.y/AUTOSCROLL_START_TH))*AUTOSCROLL_VELOCITY;
		}else if(localPos.y > RECH - AUTOSCROLL_START_TH){
			vec.y = (1 - (RECH-localPos.y)/AUTOSCROLL_START_TH)*AUTOSCROLL_VELOCITY;
		}

		setScrollVelocity(vec);
	}
	
	public boolean isExistDeadBlock(){
		return isExistDeadBlock;
	}


	/**
	 * Removes blocks whose isDead is true: each is spliced out of the tree, its slots are freed
	 * and its bodies are destroyed, then the list is replaced and the layout recomputed.
	 */
	public void ClearBlocks() {
		BodySprite[] tmplist =getBlocks();
		List<BodySprite> deads = new ArrayList<BodySprite>();
    	for(BodySprite it:tmplist){
    		if(it.isDead())
    			deads.add(it);
    	}
    	if(deads.size()>0){
    		List<BodySprite> ll = new ArrayList<BodySprite>();
    		ll.addAll(Arrays.asList(tmplist));
    		for(BodySprite it:deads){
    			ll.remove(it);
				reconnectHelper(it);
	    		RemoveSlot(it);
				it.RemoveMyself(_myWorld);
    		}
        	setBlocks(ll);
    		UpdateWidth();
    	}
	}

	/**
	 * Per-frame step. It numbers blocks in list order, advances their death animation, applies
	 * scroll inertia, steps physics while something moves, pushes apart overlapping blocks of
	 * different groups and damps velocities.
	 */
	public void update(float millisecend){
		BodySprite[] tmplist = getBlocks();
		int cnt = 0;
		int id = 0;
		for(BodySprite it:tmplist){
			it.setBlockID(id++);
			if(it.stepDead()){
				cnt++;
    		}
		}
		isExistDeadBlock = cnt>0;

		//물리연산
		if(scrollVec!=null){
			addScroll(scrollVec.x,scrollVec.y);
			// Inertia decays by 0.9 per frame until the speed is at most 1. Example: 12 px/frame
			// stops after 24 frames (12·0.9²⁴ ≈ 0.96).
			scrollVec.x *= SCROLLFRECTION;
			scrollVec.y *= SCROLLFRECTION;
	        if(scrollVec.y * scrollVec.y + scrollVec.x * scrollVec.x <= 1)//速度
	        	scrollVec =null;
		}
		if(iconJoint != null|| !allSleep){
			// The snapshot is taken before stepping, so if step throws the blocks can be rebuilt
			// as they were. If even that fails, the world is emptied.
			Undo.UndoBuffer[] buf = this.undo.bodySpriteToUndoBuffer(this.getBlocks());
			try {
				_myWorld.step(millisecend, this._v_iterations, this._p_iterations);
			} catch (Exception e) {
				if(!undobufferToBodySprite(buf)){//レスキュー
					
			        for(BodySprite brock:getBlocks()){
			    		RemoveSlot(brock);
			    	}
					destroyWorld();
					resetWorld();
				}else{
					UpdateWidth();
				}
			}
		}
	    allSleep = true;
        for (Contact contact = _myWorld.getContactList(); contact != null; contact = contact.getNext()) {
            // Get body A and body B.
            Body bodyA = contact.getFixtureA().getBody();
            Body bodyB = contact.getFixtureB().getBody();
            // Check that both are dynamic.
            if (bodyA.getType() != BodyType.DYNAMIC || bodyB.getType() !=BodyType.DYNAMIC) {
                continue;
            }
            // Dynamic bodies are assumed to carry a BodySprite as user data.
            BodySprite bsa = (BodySprite)bodyA.getUserData();
            BodySprite bsb = (BodySprite)bodyB.getUserData();
            if(bsa.getGroup()==bsb.getGroup())continue;
            // Resolve contact.
            	PointF dirBody = new PointF();//ベクトル（方向）
        		//各ベクトルの正負を利用して方向を２値化
        		if(bodyA.getPosition().x > bodyB.getPosition().x)
        			dirBody.x = -1000;
        		else dirBody.x = 1000;
        		if(bodyA.getPosition().y>bodyB.getPosition().y)
        			dirBody.y = -1000;
        		else dirBody.y = 1000;

        		//動く方向へ力を加える
        		if(bsa.getGroup()!=0){
            		Vec2[] vecs = ((PolygonShape)bodyA.getFixtureList().getShape()).getVertices();
            		bodyA.setAwake(true);
            		bodyA.applyForceToCenter(new Vec2(-dirBody.x*(vecs[2].x + BodySprite.WORLD_CONNECTOR_SIZE),-dirBody.y*(vecs[2].y + BodySprite.WORLD_CONNECTOR_SIZE)));
        		}
        		if(bsb.getGroup()!=0){
            		Vec2[] vecs = ((PolygonShape)bodyB.getFixtureList().getShape()).getVertices();
            		bodyB.setAwake(true);
            		bodyB.applyForceToCenter(new Vec2(dirBody.x*(vecs[2].x  + BodySprite.WORLD_CONNECTOR_SIZE),dirBody.y*(vecs[2].y  + BodySprite.WORLD_CONNECTOR_SIZE)));
        		}
        }

	    // Every awake dynamic body loses 20% of its speed each frame, and any awake body keeps
	    // allSleep false for the next update.
	    for (Body node = _myWorld.getBodyList(); node != null; node = node.getNext()) {
	    	if(node.isAwake() && node.getType() == BodyType.DYNAMIC){
	            node.setLinearVelocity(new Vec2(node.getLinearVelocity().x*GROUNDFRECTION,node.getLinearVelocity().y*GROUNDFRECTION));
	            allSleep = false;
	    	}
	    }        
		
        
	}
	
	/**
	 * Checks every slot without stopping early, and reports whether any index changed.
	 */
	public boolean getUpdateTextTexture() {
		boolean r = false;
		for(Slot slot:slots){
			if(slot.isIndexChange())r = true;
		}
		return r;
	}
	/**
	 * Controls whether updateSlotLinkedIndex binds the live sensor values to if blocks.
	 */
	public void setConnectStatus(boolean isConnect){
		isOpen = isConnect;
	}

	/**スロットのリンク情報を更新する*/
	private void updateSlotLinkedIndex(BodySprite it){
		//入出力切り替え
		if (it.tag.contentEquals(TAG.BTN_OUTPUT_TAG))
        {
        	it.slots[1] = outputTypeSlots[it.slots[0].getIndex()];
			for(int i =0;i<it.outputSlot.length;i++){
				if(i ==it.slots[1].getIndex()){
					it.slots[2] = it.outputSlot[i];
				}else{
					it.outputSlot[i].setIndex(it.outputSlot[i].getIndex());
				}
			}
        }
		else if (it.tag.contentEquals(TAG.BTN_IF_TAG)||(it.tag.contentEquals(TAG.BTN_IFLOOP_TAG)))
        {
        	//inputのindex>=4 =>Output,use Output slot
        	if(it.slots[0].getIndex() <InputParams.AN_PORTS ){
            	it.slots[1] = inputTypeSlots[it.slots[0].getIndex()];
				it.THParamPointer = isOpen?this.inputParamClass.AN[it.slots[0].getIndex()]:null;
            	it.THParamDiv = inputParamClass.AN_Param[it.slots[1].getIndex()];        
            }else{
            	if(it.outputSlot!=null){
            		it.slots[1] = it.outputSlot[0];
            		it.THParamDiv = null;
            	}
            }
        }

	}
	/**
	 * Builds this frame's draw list. Resting blocks come first, then dragged blocks and the held
	 * icon, so those end up after them in the list. Scrollbars for each axis whose content
	 * overflows are added last.
	 */
	@Override
	public List<Vertex_struct> getVertex_structs() {
		List<Vertex_struct> groundVerticise = new ArrayList<Vertex_struct>();
		List<Vertex_struct> dragonBlockVertexise = new ArrayList<Vertex_struct>();
    	BodySprite[] arr = getBlocks();
    	PointF screenPos = new PointF(AREA_RECT_X,AREA_RECT_Y);
    	for(BodySprite it:arr){
    		if(it == null)continue;
    		updateSlotLinkedIndex(it);
    		
    		if(it.collisionIgnore){
    			dragonBlockVertexise.addAll(it.drawSprite(screenPos,new PointF(scroll.x+SCROLL_LEFT_OFFSET,scroll.y),scale,connecttg));
    		}else{
    			groundVerticise.addAll(it.drawSprite(screenPos,new PointF(scroll.x+SCROLL_LEFT_OFFSET,scroll.y),scale,connecttg));
    		}
    	}
    	if(iconBody != null)dragonBlockVertexise.addAll(iconBody.drawSprite(screenPos,new PointF(scroll.x+SCROLL_LEFT_OFFSET,scroll.y),scale,null));
    	if(dragonBlockVertexise.size()>0){
    		for(Vertex_struct  it:dragonBlockVertexise)
    		groundVerticise.add(it);
    		dragonBlockVertexise.clear();
    	}
    	
    	float fad = SCROLL_BASE_ALPHA;
        if(!isScrollMode){
        	// Outside scroll mode the alpha falls from 0.30 to 0.11 as the counter reaches 0. In
        	// scroll mode it rises the other way.
        	float aad = (float)scrollAlphaCnt/SCROLL_ALPHA_CNT_NUM * SCROLL_ADD_ALPHA;
            scrollBar.setRGBA(1,1,1,fad+aad);
            scrollEdge.setRGBA(1,1,1,fad+aad);
        }else{

        	float aad = (1-(float)scrollAlphaCnt/SCROLL_ALPHA_CNT_NUM) * SCROLL_ADD_ALPHA;
            scrollBar.setRGBA(1,1,1,fad+aad);
            scrollEdge.setRGBA(1,1,1,fad+aad);
        }
        if(scrollAlphaCnt>0)scrollAlphaCnt--;
        if(SCR_W<1){
        	 // Thumb length is SCR_W times the track. Its start is (track − thumb) times the
        	 // scroll fraction. Example: track 780, SCR_W 0.5 gives a thumb of 390, and half
        	 // scrolled puts it at 195.
        	 float RECS = SCR_W * _RECW;
        	float s = scroll.x/((SCROLL_WIDTH-SCROLL_LEFT_OFFSET)*(1 - SCR_W));
        	float p= (_RECW - RECS) * s;
        	scrollEdge.angle = 0;
    		scrollEdge.translate(AREA_RECT_X+p+scrollBarWidth/2f, AREA_RECT_H-scrollBarWidth );
    		groundVerticise.add(scrollEdge.getVertex_struct());
            // Both end caps are drawn, turned by π for the far end. The stretched middle is drawn
            // only when the thumb is longer than half the bar width.
            if(RECS>scrollBarWidth/2){
            	scrollBar.angle = 0;
            	scrollBar.translate(AREA_RECT_X+RECS/2+p+scrollBarWidth/2f, AREA_RECT_H-scrollBarWidth );
            	scrollBar.scale_w = RECS - scrollBarWidth/2;
        		groundVerticise.add(scrollBar.getVertex_struct());
            }
        	scrollEdge.angle = (float)Math.PI;
    		scrollEdge.translate(AREA_RECT_X+RECS+p+scrollBarWidth/2f, AREA_RECT_H-scrollBarWidth );
    		groundVerticise.add(scrollEdge.getVertex_struct());
        	
        }
        // Vertical bar drawn the same way, rotated by π/2 and 3π/2.
        if(SCR_H<1){
        	 float RECS = SCR_H * _RECH;
        	float s = scroll.y/(SCROLL_HEIGHT*(1 - SCR_H));
        	float p= (_RECH - RECS) * s;
        	scrollEdge.angle = (float)Math.PI/2;
    		scrollEdge.translate(AREA_RECT_W-scrollBarWidth, AREA_RECT_Y+p+scrollBarWidth/2f);
    		groundVerticise.add(scrollEdge.getVertex_struct());
            if(RECS>scrollBarWidth/2){
            	scrollBar.angle = (float)Math.PI/2;
            	scrollBar.translate(AREA_RECT_W-scrollBarWidth, AREA_RECT_Y+RECS/2+p+scrollBarWidth/2f);
            	scrollBar.scale_w = RECS - scrollBarWidth/2;
        		groundVerticise.add(scrollBar.getVertex_struct());
            }
        	scrollEdge.angle = (float)Math.PI/2+(float)Math.PI;
    		scrollEdge.translate(AREA_RECT_W-scrollBarWidth, AREA_RECT_Y+RECS+p+scrollBarWidth/2f);
    		groundVerticise.add(scrollEdge.getVertex_struct());
        	
        }
        
    	return groundVerticise;
	}
	
	public void clearNeedPushRedo(){
		needPushRedo = false;
	}
    /**
     * Moves the undo index back or forward by one. Before the first undo after a change, the
     * current state is pushed so redo can return to it. fp receives the stored focus, and a
     * negative x means none.
     */
    public boolean UndoRedo(boolean isRedo){
    	if(undo!=null){
    		int redoCnt = undo.getUndoIndex();
    		if(!isRedo){
    			redoCnt-=1;
    		}else{
    			redoCnt+=1;
    		}
    		PointF fp = new PointF(-1, -1);
    		Undo.UndoBuffer[] usb = undo.getUndoBuffer(redoCnt,fp);
    		if(usb!=null){
    			if(needPushRedo){
    				this.pushUndo();
    			}
    			needPushRedo = false;
				undobufferToBodySprite(usb);
				if(fp.x >= 0)setFocusPoint(fp);
				undo.setUndoIndex(redoCnt);
				UpdateWidth();
				return true;
    		}
    	}

		return false;
    }
    
    /**
     * Stores the blocks with the scroll position as 0..1 fractions of the scroll range, which
     * UndoRedo later gives to setFocusPoint.
     */
    public void pushUndo(){
    	if(undo!=null){
	    	PointF focusP = new PointF();
			focusP.x = scroll.x/((SCROLL_WIDTH-SCROLL_LEFT_OFFSET)*(1-SCR_W));
			focusP.y = scroll.y/(SCROLL_HEIGHT*(1-SCR_H));
	    	undo.pushUndo(getBlocks(),focusP);
	    	needPushRedo = true;
    	}
    
    }


	/**
	 * Destroys every joint and then every body, and empties the block list; the world object
	 * itself is kept.
	 */
	public void destroyWorld() {
        for(Joint joint = _myWorld.getJointList() ;joint!=null;joint=joint.getNext() ){
        	_myWorld.destroyJoint(joint);
        }
        for(Body body = _myWorld.getBodyList() ;body!=null;body=body.getNext() ){
        	_myWorld.destroyBody(body);
        }
        setBlocks(new ArrayList<BodySprite>());
		
	}


	/**
	 * Hit testing for this area is done by CollosionCheck_PointBody; this override always returns
	 * null.
	 */
	@Override
	public Sprite CollosionCheck_Point(PointF p) {
		return null;
	}
}
