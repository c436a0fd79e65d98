/*
 * Compiles a tree of linked BodySprite blocks into a byte program image for a device, placed
 * either at the RAM start or the ROM start. build walks the block graph twice through
 * recrusionTable. That walk lays blocks out depth-first and gives each one a Bin with absolute
 * addresses, up code emitted before its children and down code emitted after them. makeBlockToBin
 * fills those bytes by block tag, and the second pass reuses the Bins in addressMap so that
 * addresses and buzzer flags found in the first pass are known. build then adds a stop footer when
 * the top-level chain does not end in an END block, pads the size and copies every Bin into the
 * returned buffer.
 */
package jp.co.galbevel.myapplicationgl2.usb;

import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;

import jp.co.galbevel.myapplicationgl2.BodySprite;
import jp.co.galbevel.myapplicationgl2.InputParams;
import jp.co.galbevel.myapplicationgl2.TAG;

/**
 * Per-build state lives in instance fields (addressMap, pointer, nowLayer, buzzer flags), so two
 * build calls on one instance must not run at the same time.
 */
public class Build {

    /**
     * Opcode bytes written into the program image; every multi-byte operand that follows them is
     * emitted low byte first.
     */
    private static byte RC_C_INIT= (byte) 0xC0;
    private static byte RC_C_DUP= (byte) 0xC1;
    private static byte RC_C_CALL= (byte) 0xE1;
    private static byte RC_C_JUMP= (byte) 0xE0;

    private static byte RC_C_C_L = (byte) 0xC4;

    private static byte RC_C_MR_L= (byte) 0xCA;
    private static byte RC_C_MR_W= (byte) 0xC9;
    private static byte RC_C_MR_B= (byte) 0xC8;
    private static byte RC_C_MW_L= (byte) 0xCE;
    private static byte RC_C_MW_W= (byte) 0xCD;
    private static byte RC_C_MW_B= (byte) 0xCC;

    private static byte RC_C_ADD= (byte) 0xD0;
    private static byte RC_C_SUB= (byte) 0xD1;

    private static byte RC_C_MUL= (byte) 0xD2;
    private static byte RC_C_DIV= (byte) 0xD3;

    private static byte RC_C_MOD= (byte) 0xD4;

    private static byte RC_C_EQ=(byte) 0xD9;
    private static byte RC_C_NE=(byte) 0xDA;

    private static byte RC_C_GT=(byte) 0xDB;
    private static byte RC_C_LT=(byte) 0xDD;

    private static byte RC_C_GE=(byte) 0xDC;
    private static byte RC_C_LE=(byte) 0xDE;

    private static byte RC_C_NOT=(byte) 0xD8;
    private static byte RC_C_XOR=(byte) 0xD7;
    private static byte RC_C_OR=(byte) 0xD6;
    private static byte RC_C_AND =(byte) 0xD5;

    private static byte RC_WAIT_B=(byte) 0x88;
    private static byte RC_WAIT_W=(byte) 0x89;
    private static byte RC_WAIT_L=(byte) 0x8A;

    private static byte RC_POLL_B=(byte) 0x8C;
    private static byte RC_POLL_W=(byte) 0x8D;
    private static byte RC_POLL_L=(byte) 0x8E;

    /**
     * Memory write, encoded as this byte, a four-byte target address, a byte count, then that many
     * data bytes; each use here writes one or three bytes.
     */
    private static byte RC_MEMW=(byte) 0x90;

    private static byte RC_CALL = (byte) 0x82;
    private static byte RC_JUMP = (byte) 0x81;
    private static byte RC_RET = (byte) 0x83;


    private static byte RC_STOP=(byte) 0x80;

    private static byte RC_STOP00=(byte) 0x00;
    private static byte RC_STOPFF=(byte) 0xFF;

    /**
     * Keyed by sprite and kept across both layout passes, so a pass can look up Bins placed by the
     * previous one.
     */
    private HashMap<BodySprite, Bin> addressMap;
    /**
     * Nesting depth of the block being laid out; it is 0 for the top-level chain and rises by one
     * for each level of children.
     */
    private int nowLayer;
    private int totalBlocks;
    /**
     * Next free absolute address; it starts at TOP_OFFSET, so pointer - TOP_OFFSET is the number
     * of bytes used so far.
     */
    private int pointer;


    private final boolean isRAM;
    /**
     * Base added to every address, so jump targets and Bin addresses are absolute device
     * addresses, while buffer offsets subtract this base again.
     */
    private final int TOP_OFFSET;

    /**
     * Set by buzzer output blocks and read by the start block; they are reset only at the start of
     * build, so values set in the first pass reach the start block in the second.
     */
    boolean isBuzzer_1=false;
    boolean isBuzzer_2=false;
    boolean isBuzzer_3=false;

    int buzVol=0;

    public Build(boolean isRAM,int bellInt) {
        this.isRAM = isRAM;
        // Volume is clamped to 0..100, e.g. 150 becomes 100 and -5 becomes 0.
        if(bellInt<=0){
            buzVol=0;
        }else if(bellInt>100){
            buzVol=100;
        }else{
            buzVol=bellInt;
        }
        if(isRAM){
            TOP_OFFSET = MemMap.EXE_START;
        }else{
            TOP_OFFSET = MemMap.ROM_START;
        }
    }

    public byte[] build(BodySprite s){

        byte[] footerData = null;
        boolean result = false;
        // Flags are cleared once per build, not per pass, so the second pass can see what the
        // first one set.
        isBuzzer_1=false;
        isBuzzer_2=false;
        isBuzzer_3=false;
        addressMap = new HashMap<>();
        //2回回して、メモリストップが必要かどうか判定する
        for(int i=0;i<2;i++){
            // The second pass sees addresses of later siblings and parents, which are unknown in
            // the first pass, where new Bins still have zero bottom addresses. Block sizes do not
            // depend on those values, so both passes place every block at the same address.
            totalBlocks =0;
            nowLayer=0;
            pointer = TOP_OFFSET;
            //アドレス配置構成
            result = recrusionTable(s,null);

        }

        //メモリストップ必要か確認
        if(!result){
            //メモリストップコード実装
            footerData = new byte[17];
            // Same 17 bytes as an END block: zeros to the three bytes at MS8_M0OUT, 0 to
            // MU8_BZVOL, then RC_STOP; pointer grows by 17 so the footer sits after the last
            // block.
            footerData[0] = RC_MEMW;
            footerData[1] = (byte) MemMap.MS8_M0OUT;
            footerData[2]=0x00;
            footerData[3]=0x00;
            footerData[4]=0x00;
            footerData[5]=0x03;

            footerData[6]=0x00;
            footerData[7]=0x00;
            footerData[8]=0x00;


            footerData[9]=RC_MEMW;
            footerData[10]=(byte) MemMap.MU8_BZVOL;
            footerData[11]=0x00;
            footerData[12]=0x00;
            footerData[13]=0x00;
            footerData[14]=0x01;
            footerData[15]=0x00;
            footerData[16]=RC_STOP;
            pointer+=17;
        }



        //ヘッダーとフッターのサイズ修正
        int useMem = pointer -TOP_OFFSET;
        // For RAM the size rises to the next of 256, 512 or 1024, e.g. 300 used bytes become 512,
        // and sizes of 1024 or more stay as they are. For ROM it rises to the next multiple of
        // 1024, e.g. 1500 + (1024 - 476) = 2048.
        int fix =0;
        if(isRAM){
            //256,512,1024の切れ目でサイズ調整
            if(useMem<256){
                fix = 256-useMem;
                useMem+=fix;
            }else if(useMem<512){
                fix = 512-useMem;
                useMem+=fix;
            }else if(useMem<1024){
                fix = 1024-useMem;
                useMem+=fix;
            }
        }else{

            //フェイルセーフなしの場合は1024刻みで追加
            useMem+= 1024-useMem%1024;
        }


        // Bytes that no Bin or footer covers, padding included, stay zero.
        byte[] buf = new byte[useMem];
        for (HashMap.Entry<BodySprite, Bin> elem : addressMap.entrySet()) {
            Bin bin = elem.getValue();
            // Up code goes at its block's offset; down code is placed so it ends at
            // address_bottom, which equals address_bottom_start plus its length.
            System.arraycopy(bin.bodyUp,0,buf,bin.address_top - TOP_OFFSET,bin.bodyUp.length);
            if(bin.bodyDown!=null){
                System.arraycopy(bin.bodyDown,0,buf,bin.address_bottom - TOP_OFFSET-bin.bodyDown.length,bin.bodyDown.length);
            }
        }
        //フェイルセーフが必要なとき,、末尾コードを書き込み
        if(!result && footerData!=null) {
            // The footer ends at pointer, right after the last laid-out block.
            System.arraycopy(footerData, 0, buf, pointer - TOP_OFFSET - footerData.length, footerData.length);
        }

        return buf;
    }

    /**
     * Lays out s, its children and every following sibling in its next chain depth-first,
     * advancing pointer, and returns true only when the last block of that chain is an END block.
     * Image order per block is up code, each child's code by child index, down code, then the next
     * sibling, so a block's address_bottom is its next sibling's address_top.
     */
    public boolean recrusionTable(BodySprite s,BodySprite parent){

        //OP配置
        Bin bin;
        // A new Bin is made only in the first pass; in the second the existing Bin keeps its
        // address_top, layer and parent.
        if(addressMap.containsKey(s)==false){
            bin= new Bin();
            bin.layer = nowLayer;
            bin.address_top = pointer;
            bin.parent = parent;
            bin.blockNum = totalBlocks;
        }else{
            bin = addressMap.get(s);
        }
        // Code is built before this pass sets the bottom addresses, so it reads those stored by
        // the previous pass.
        makeBlockToBin(s,bin);
        pointer = pointer + bin.bodyUp.length;

        if(s.child != null ){

            // Children record depth + 1 as their layer, which loop blocks use to pick their
            // counter address.
            ++nowLayer;
            //アドレスを再帰的に調べる
            for(int i=0;i < s.child.length;i++)
            {
                // Null child slots are skipped, e.g. an if block with no false branch.
                if(s.child[i] != null) {
                    // The child block is reached through the user data of the connection's body B;
                    // children share s as parent.
                    recrusionTable((BodySprite) s.child[i].getBodyB().getUserData(),s);
                }
            }
            --nowLayer;
        }

        // Down code starts where the last child's code ended.
        bin.address_bottom_start = pointer;
        if(bin.bodyDown != null) {
            pointer = pointer + bin.bodyDown.length;
        }
        bin.address_bottom =pointer;

        // The Bin enters addressMap only after its children, so in the first pass no child can
        // find its parent.
        if(addressMap.containsKey(s)==false) {
            addressMap.put(s, bin);
        }

        totalBlocks++;
        boolean isStopDouble = false;
        // Only the result of the chain's last block survives, because each sibling's result is
        // returned through the recursion.
        if(s.tag.contentEquals(TAG.BTN_END_TAG)){
            isStopDouble = true;
        }
        //再帰的に次のエレメントを呼ぶ
        if(s.next != null ){
            // The next sibling keeps the same parent; recursion depth grows with the chain length.
            s = (BodySprite)s.next.getBodyB().getUserData();
            return recrusionTable(s,parent);
        }

        return isStopDouble;

    }

    /**
     * Rebuilds bin.bodyUp and bin.bodyDown for one sprite from its tag and slots, reading
     * addresses already in bin and addressMap, then appends a jump back to the parent when the
     * sprite ends a nested chain.
     */
    public void makeBlockToBin(BodySprite sprite,Bin bin){
        int targetTH =0;//TH目標値
        boolean isInverse = false;
        // A threshold from the sprite's normalized parameter is turned into a raw sensor value;
        // without THParamDiv the target is 0 and not inverted.
        if(sprite.THParamDiv!=null) {

            float th =  sprite.getTHParam(sprite.THParam,false);
            // IR inputs also need the slot 0 index to convert the value.
            if(sprite.THParamDiv.type == InputParams.INPUT_TYPE.INPUT_IR){
                targetTH = sprite.THParamDiv.getNormToRawIR(th,sprite.slots[0].getIndex());

            }else{
                targetTH = sprite.THParamDiv.getNormToRaw(th);
            }

          isInverse = sprite.THParamDiv.isFlip;
        }



        // Writes three bytes at MS8_M0OUT, one per buzzer channel, each equal to RC_JUMP's value
        // when that channel's flag is set and zero otherwise, then 0 to MU8_BZVOL. In the first
        // pass the flags are still false, so the second pass gives the final bytes.
        if(sprite.tag.contentEquals(TAG.BTN_START_TAG)) {

            bin.bodyUp = new byte[16];
            bin.bodyUp[0] = RC_MEMW;
            // Only the low byte of this address is emitted; the upper three are zero.
            bin.bodyUp[1] = (byte) MemMap.MS8_M0OUT;
            bin.bodyUp[2] = 0x00;
            bin.bodyUp[3] = 0x00;
            bin.bodyUp[4] = 0x00;
            bin.bodyUp[5] = 0x03;
            if (isBuzzer_1) {
                bin.bodyUp[6] = RC_JUMP;
            } else {
                bin.bodyUp[6] = 0x00;
            }
            if (isBuzzer_2) {
                bin.bodyUp[7] = RC_JUMP;
            } else {
                bin.bodyUp[7] = 0x00;
            }
            if (isBuzzer_3) {
                bin.bodyUp[8] = RC_JUMP;
            } else {
                bin.bodyUp[8] = 0x00;
            }


            bin.bodyUp[9] = RC_MEMW;
            bin.bodyUp[10] = (byte) MemMap.MU8_BZVOL;
            bin.bodyUp[11] = 0x00;
            bin.bodyUp[12] = 0x00;
            bin.bodyUp[13] = 0x00;
            bin.bodyUp[14] = 0x01;
            bin.bodyUp[15] = 0x00;
            bin.bodyDown = null;
        } else if(sprite.tag.contentEquals(TAG.BTN_END_TAG)) {

            // Same header as the start block with all channels zeroed, followed by RC_STOP;
            // recrusionTable treats this tag as a chain end.
            bin.bodyUp = new byte[17];
            bin.bodyUp[0] = RC_MEMW;
            bin.bodyUp[1] = (byte) MemMap.MS8_M0OUT;
            bin.bodyUp[2] = 0x00;
            bin.bodyUp[3] = 0x00;
            bin.bodyUp[4] = 0x00;
            bin.bodyUp[5] = 0x03;
            bin.bodyUp[6] = 0x00;
            bin.bodyUp[7] = 0x00;
            bin.bodyUp[8] = 0x00;

            bin.bodyUp[9] = RC_MEMW;
            bin.bodyUp[10] = (byte) MemMap.MU8_BZVOL;
            bin.bodyUp[11] = 0x00;
            bin.bodyUp[12] = 0x00;
            bin.bodyUp[13] = 0x00;
            bin.bodyUp[14] = 0x01;
            bin.bodyUp[15] = 0x00;

            bin.bodyUp[16] = RC_STOP;

            bin.bodyDown =null;

        }else if(sprite.tag.contentEquals(TAG.BTN_IF_TAG)){

            // Up code is an expression reading the word at the slot 0 address and subtracting
            // targetTH, compared with GE (LE when flipped), then a conditional jump to ifOut and
            // an unconditional jump to ifIn.
            bin.bodyUp = new byte[23];

            //<if> value
            bin.bodyUp[0] = RC_C_INIT;
            bin.bodyUp[1] = RC_C_MR_W;
            // The slot 0 parameter is used as a four-byte read address.
            bin.bodyUp[2] = (byte) (sprite.slots[0].getParam() & 0xFF);
            bin.bodyUp[3] = (byte) ((sprite.slots[0].getParam() >> 8) & 0xFF);
            bin.bodyUp[4] = (byte) ((sprite.slots[0].getParam() >> 16) & 0xFF);
            bin.bodyUp[5] = (byte) ((sprite.slots[0].getParam() >> 24) & 0xFF);
            bin.bodyUp[6] = RC_C_C_L;
            bin.bodyUp[7] = (byte) (targetTH & 0xFF);
            bin.bodyUp[8] = (byte) ((targetTH >> 8) & 0xFF);
            bin.bodyUp[9] = (byte) ((targetTH >> 16) & 0xFF);
            bin.bodyUp[10] = (byte) ((targetTH >> 24) & 0xFF);
            bin.bodyUp[11] = RC_C_SUB;
            if (isInverse) { //反転の時はこっち
                bin.bodyUp[12] = RC_C_LE;
            } else {
                bin.bodyUp[12] = RC_C_GE;
            }

            // The default target is this block's own down code, skipping all children; in the
            // second pass a placed child[1] replaces it with that child's start.
            int ifOut = bin.address_bottom_start;

            //if-False
            if(sprite.child[1]!=null && addressMap.containsKey(sprite.child[1].getBodyB().getUserData())==true) {

                ifOut = addressMap.get(sprite.child[1].getBodyB().getUserData()).address_top;

            }

            bin.bodyUp[13] = RC_C_JUMP;
            bin.bodyUp[14] = (byte) (ifOut & 0xFF);
            bin.bodyUp[15] = (byte) ((ifOut >> 8) & 0xFF);
            bin.bodyUp[16] = (byte) ((ifOut >> 16) & 0xFF);
            bin.bodyUp[17] = (byte) ((ifOut >> 24) & 0xFF);





            //if-True
            int ifIn = bin.address_bottom_start;
            if(sprite.child[0]!=null) {

                // Children follow the 23-byte up code directly, e.g. address_top 0x100 gives
                // 0x117, where child[0]'s code starts.
                ifIn = bin.address_top + bin.bodyUp.length;
            }else{
                Log.d("","cjild[0]==null,firstChildAddress:"+ifIn);
            }


            bin.bodyUp[18] = RC_JUMP;
            bin.bodyUp[19] = (byte) (ifIn & 0xFF);
            bin.bodyUp[20] = (byte) ((ifIn >> 8) & 0xFF);
            bin.bodyUp[21] = (byte) ((ifIn >> 16) & 0xFF);
            bin.bodyUp[22] = (byte) ((ifIn >> 24) & 0xFF);

            //if-Outのとき
            int ifEnd = bin.address_bottom;

            // Down code jumps to address_bottom, where the next sibling starts. When this is the
            // last block in a chain under a parent placed in a previous pass, it jumps to the
            // start of the parent's down code instead.
            if (addressMap.containsKey(bin.parent) == true && sprite.next ==null) {
                ifEnd = addressMap.get(bin.parent).address_bottom - addressMap.get(bin.parent).bodyDown.length;
            }
            bin.bodyDown = new byte[5];
            bin.bodyDown[0] = RC_JUMP;
            bin.bodyDown[1] = (byte) (ifEnd & 0xFF);
            bin.bodyDown[2] = (byte) ((ifEnd >> 8) & 0xFF);
            bin.bodyDown[3] = (byte) ((ifEnd >> 16) & 0xFF);
            bin.bodyDown[4] = (byte) ((ifEnd >> 24) & 0xFF);

        }else if(sprite.tag.contentEquals(TAG.BTN_LOOP_TAG)){

            //ループのカウントの一時保持 : RC_TMP
            int loop = sprite.slots[0].getParam();
            // Each nesting depth gets its own counter byte at VAL_START plus the layer, so nested
            // loops at different depths do not share a counter. Loops at the same depth do share
            // one.
            int loop_tmp = bin.layer + MemMap.VAL_START;
            // Up code stores the count's low byte in the counter, so counts above 255 keep only 8
            // bits, e.g. 300 stores 44.
            bin.bodyUp = new byte[7];
            bin.bodyUp[0] = RC_MEMW;
            bin.bodyUp[1] = (byte) (loop_tmp & 0xff);
            bin.bodyUp[2] = (byte) ((loop_tmp >> 8) & 0xFF);
            bin.bodyUp[3] = (byte) ((loop_tmp >> 16) & 0xFF);
            bin.bodyUp[4] = (byte) ((loop_tmp >> 24) & 0xFF);
            bin.bodyUp[5] = 0x01;
            bin.bodyUp[6] = (byte) loop;

            // frag is the step subtracted on each pass: 1 for counts of 0 or more, 0 for negative
            // counts, so a negative count leaves the counter unchanged, e.g. -1 stores 0xFF and it
            // stays 0xFF.
            int frag = 0;
            if(loop<0){
                frag=0;
            }else{
                frag=1;
            }

            //回数分実行されたかチェック
            bin.bodyDown = new byte[26];
            // Down code waits with operand 1, reads the counter byte, subtracts frag, duplicates
            // the result and writes it back, tests it with RC_C_NE, then jumps conditionally to
            // jumpAddres; with count 3 the counter goes 3, 2, 1, 0.
            bin.bodyDown[0] = RC_WAIT_B;
            bin.bodyDown[1] = 0x01;
            bin.bodyDown[2] = RC_C_INIT;
            bin.bodyDown[3] = RC_C_MR_B;
            bin.bodyDown[4] = (byte) (loop_tmp & 0xff);
            bin.bodyDown[5] = (byte) ((loop_tmp >> 8) & 0xFF);
            bin.bodyDown[6] = (byte) ((loop_tmp >> 16) & 0xFF);
            bin.bodyDown[7] = (byte) ((loop_tmp >> 24) & 0xFF);
            bin.bodyDown[8] = RC_C_C_L;
            bin.bodyDown[9] = (byte) (frag & 0xFF);
            bin.bodyDown[10] = (byte) ((frag >> 8) & 0xFF);
            bin.bodyDown[11] = (byte) ((frag >> 16) & 0xFF);
            bin.bodyDown[12] = (byte) ((frag >> 24) & 0xFF);
            bin.bodyDown[13] = RC_C_SUB;
            bin.bodyDown[14] = RC_C_DUP;
            bin.bodyDown[15] = RC_C_MW_B;
            bin.bodyDown[16] = (byte) (loop_tmp & 0xff);
            bin.bodyDown[17] = (byte) ((loop_tmp >> 8) & 0xFF);
            bin.bodyDown[18] = (byte) ((loop_tmp >> 16) & 0xFF);
            bin.bodyDown[19] = (byte) ((loop_tmp >> 24) & 0xFF);
            bin.bodyDown[20] = RC_C_NE;



            // The jump lands on address_top + 7, the first child byte, so repeats skip the counter
            // reset in the up code.
            int jumpAddres = bin.address_top + bin.bodyUp.length;
            bin.bodyDown[21] = RC_C_JUMP;
            bin.bodyDown[22] = (byte) (jumpAddres & 0xFF);
            bin.bodyDown[23] = (byte) ((jumpAddres >> 8) & 0xFF);
            bin.bodyDown[24] = (byte) ((jumpAddres >> 16) & 0xFF);
            bin.bodyDown[25] = (byte) ((jumpAddres >> 24) & 0xFF);

        }else if(sprite.tag.contentEquals(TAG.BTN_IFLOOP_TAG)) {

            // Slot indexes below AN_PORTS build a condition loop. Other indexes build a counted
            // loop that reads its count from slot 1.
            if (sprite.slots[0].getIndex() < InputParams.AN_PORTS) {

                // With no up code, address_top is also where the first child starts, so the back
                // jump at the end re-enters the children directly.
                bin.bodyUp = new byte[0];

                //IFループ
                bin.bodyDown = new byte[20];
                bin.bodyDown[0] = RC_WAIT_B;
                bin.bodyDown[1] = 0x01;
                bin.bodyDown[2] = RC_C_INIT;
                bin.bodyDown[3] = RC_C_MR_W;


                bin.bodyDown[4] = (byte) (sprite.slots[0].getParam() & 0xFF);
                bin.bodyDown[5] = (byte) ((sprite.slots[0].getParam() >> 8) & 0xFF);
                bin.bodyDown[6] = (byte) ((sprite.slots[0].getParam() >> 16) & 0xFF);
                bin.bodyDown[7] = (byte) ((sprite.slots[0].getParam() >> 24) & 0xFF);
                bin.bodyDown[8] = RC_C_C_L;
                bin.bodyDown[9] = (byte) (targetTH & 0xFF);
                bin.bodyDown[10] = (byte) ((targetTH >> 8) & 0xFF);
                bin.bodyDown[11] = (byte) ((targetTH >> 16) & 0xFF);
                bin.bodyDown[12] = (byte) ((targetTH >> 24) & 0xFF);
                bin.bodyDown[13] = RC_C_SUB;
                // The comparison is GE when exactly one of useOutFalse and isInverse is set, and
                // LE when both or neither are set.
                boolean isFalse = sprite.useOutFalse;
                if (!isFalse) {
                    //falseのとき反転させる
                    if (!isInverse) {
                        bin.bodyDown[14] = RC_C_LE;
                    } else {
                        bin.bodyDown[14] = RC_C_GE;
                    }
                } else {

                    //ｔｒｕｅのときは正転させる
                    if (!isInverse) {
                        bin.bodyDown[14] = RC_C_GE;
                    } else {
                        bin.bodyDown[14] = RC_C_LE;
                    }
                }


                bin.bodyDown[15] = RC_C_JUMP;
                bin.bodyDown[16] = (byte) (bin.address_top & 0xFF);
                bin.bodyDown[17] = (byte) ((bin.address_top >> 8) & 0xFF);
                bin.bodyDown[18] = (byte) ((bin.address_top >> 16) & 0xFF);
                bin.bodyDown[19] = (byte) ((bin.address_top >> 24) & 0xFF);

            } else {

                //FOR

                //ループのカウントの一時保持 : RC_TMP
                int loop = sprite.slots[1].getParam();
                // This counted branch has the same layout as the LOOP block but takes its count
                // from slots[1] and uses the same layer-based counter address.
                int loop_tmp = bin.layer + MemMap.VAL_START;
                bin.bodyUp = new byte[7];
                bin.bodyUp[0] = RC_MEMW;
                bin.bodyUp[1] = (byte) (loop_tmp & 0xff);
                bin.bodyUp[2] = (byte) ((loop_tmp >> 8) & 0xFF);
                bin.bodyUp[3] = (byte) ((loop_tmp >> 16) & 0xFF);
                bin.bodyUp[4] = (byte) ((loop_tmp >> 24) & 0xFF);
                bin.bodyUp[5] = 0x01;
                bin.bodyUp[6] = (byte) loop;

                int frag = 0;
                if (loop < 0) {
                    frag = 0;
                } else {
                    frag = 1;
                }

                //回数分実行されたかチェック
                bin.bodyDown = new byte[26];
                bin.bodyDown[0] = RC_WAIT_B;
                bin.bodyDown[1] = 0x01;
                bin.bodyDown[2] = RC_C_INIT;
                bin.bodyDown[3] = RC_C_MR_B;
                bin.bodyDown[4] = (byte) (loop_tmp & 0xff);
                bin.bodyDown[5] = (byte) ((loop_tmp >> 8) & 0xFF);
                bin.bodyDown[6] = (byte) ((loop_tmp >> 16) & 0xFF);
                bin.bodyDown[7] = (byte) ((loop_tmp >> 24) & 0xFF);
                bin.bodyDown[8] = RC_C_C_L;
                bin.bodyDown[9] = (byte) (frag & 0xFF);
                bin.bodyDown[10] = (byte) ((frag >> 8) & 0xFF);
                bin.bodyDown[11] = (byte) ((frag >> 16) & 0xFF);
                bin.bodyDown[12] = (byte) ((frag >> 24) & 0xFF);
                bin.bodyDown[13] = RC_C_SUB;
                bin.bodyDown[14] = RC_C_DUP;
                bin.bodyDown[15] = RC_C_MW_B;
                bin.bodyDown[16] = (byte) (loop_tmp & 0xff);
                bin.bodyDown[17] = (byte) ((loop_tmp >> 8) & 0xFF);
                bin.bodyDown[18] = (byte) ((loop_tmp >> 16) & 0xFF);
                bin.bodyDown[19] = (byte) ((loop_tmp >> 24) & 0xFF);
                bin.bodyDown[20] = RC_C_NE;


                int jumpAddres = bin.address_top + bin.bodyUp.length;
                bin.bodyDown[21] = RC_C_JUMP;
                bin.bodyDown[22] = (byte) (jumpAddres & 0xFF);
                bin.bodyDown[23] = (byte) ((jumpAddres >> 8) & 0xFF);
                bin.bodyDown[24] = (byte) ((jumpAddres >> 16) & 0xFF);
                bin.bodyDown[25] = (byte) ((jumpAddres >> 24) & 0xFF);

            }
        }else if(sprite.tag.contentEquals(TAG.BTN_OUTPUT_TAG)) {
            // A slot 1 value of 2 selects the buzzer path. The slot 0 values MS8_M0OUT to MS8_M2OUT
            // mark which buzzer channel the start block must enable.
            if(sprite.slots[1].getParam()==2){

                //ブザーでだけ以下の処理
                switch(sprite.slots[0].getParam()){
                    // Flags stay set for the rest of the build and reach the start block in the
                    // second pass; other slot 0 values set none.
                    case MemMap.MS8_M0OUT:
                        isBuzzer_1=true;
                        break;
                    case MemMap.MS8_M1OUT:
                        isBuzzer_2=true;
                        break;
                    case MemMap.MS8_M2OUT:
                        isBuzzer_3=true;
                        break;
                    default:
                }
                // A non-zero slots[2] is written as the MU8_BZTONE byte, followed by buzVol to
                // MU8_BZVOL; zero writes only volume 0.
                if(sprite.slots[2].getParam() !=0){
                    //ON 消音じゃなければ
                    bin.bodyUp = new byte[14];
                    bin.bodyUp[0] = RC_MEMW;
                    bin.bodyUp[1] = (byte) MemMap.MU8_BZTONE;
                    bin.bodyUp[2] = 0x00;
                    bin.bodyUp[3] = 0x00;
                    bin.bodyUp[4] = 0x00;
                    bin.bodyUp[5] = 0x01;
                    bin.bodyUp[6] = (byte) sprite.slots[2].getParam();
                    bin.bodyUp[7] = RC_MEMW;
                    bin.bodyUp[8] = (byte) MemMap.MU8_BZVOL;
                    bin.bodyUp[9] = 0x00;
                    bin.bodyUp[10] = 0x00;
                    bin.bodyUp[11] = 0x00;
                    bin.bodyUp[12] = 0x01;
                    bin.bodyUp[13] = (byte) buzVol;
                }else{

                    //OFF  消音なら
                    bin.bodyUp = new byte[7];
                    bin.bodyUp[0] = RC_MEMW;
                    bin.bodyUp[1] = (byte) MemMap.MU8_BZVOL;
                    bin.bodyUp[2] = 0x00;
                    bin.bodyUp[3] = 0x00;
                    bin.bodyUp[4] = 0x00;
                    bin.bodyUp[5] = 0x01;
                    bin.bodyUp[6] = 0x00;
                }


            }else {

                // Other outputs write one byte, the low byte of slots[2], at the full four-byte
                // address in slots[0].
                bin.bodyUp = new byte[7];
                bin.bodyUp[0] = RC_MEMW;
                bin.bodyUp[1] = (byte) (sprite.slots[0].getParam() & 0xFF);
                bin.bodyUp[2] = (byte) ((sprite.slots[0].getParam() >> 8) & 0xFF);
                bin.bodyUp[3] = (byte) ((sprite.slots[0].getParam() >> 16) & 0xFF);
                bin.bodyUp[4] = (byte) ((sprite.slots[0].getParam() >> 24) & 0xFF);
                bin.bodyUp[5] = 0x01;
                bin.bodyUp[6] = (byte) sprite.slots[2].getParam();
            }
            bin.bodyDown = null;
        }else if(sprite.tag.contentEquals(TAG.BTN_WAIT_TAG)) {

            bin.bodyUp = new byte[3];
            // The wait length is slots[0] as two bytes, so higher bits drop, e.g. 70000 emits 0x70
            // then 0x11.
            bin.bodyUp[0] = RC_WAIT_W;
            bin.bodyUp[1] = (byte) (sprite.slots[0].getParam() & 0xFF);
            bin.bodyUp[2] = (byte) ((sprite.slots[0].getParam() >> 8 ) & 0xFF);
            bin.bodyDown = null;

        }

        // The last block of a nested chain, unless it is END, gets a jump to the start of its
        // parent's down code, so control returns to the parent, e.g. to a loop's count check. In
        // the first pass the parent is not yet in addressMap, so the target is address_bottom, but
        // the 5-byte size matches the second pass.
        if( sprite.next==null && sprite.tag.contentEquals(TAG.BTN_END_TAG) ==false && nowLayer>0){
            //TAGフローが途中でつきた時も　END枝FLOWがないときも
            int back = bin.address_bottom ;
            if(addressMap.containsKey(bin.parent) == true) {
                back = addressMap.get(bin.parent).address_bottom - addressMap.get(bin.parent).bodyDown.length;
            }
            byte[] backCode = new byte[5];
            backCode[0] = RC_JUMP;
            backCode[1] = (byte) (back & 0xFF);
            backCode[2] = (byte) ((back >> 8) & 0xFF);
            backCode[3] = (byte) ((back >> 16) & 0xFF);
            backCode[4] = (byte) ((back >> 24) & 0xFF);

            if(bin.bodyDown ==null) {
                bin.bodyDown = backCode;
            }else{
                int oldSize = bin.bodyDown.length;
                // Existing down code is kept and the jump goes after it, e.g. a loop's 26 bytes
                // become 31.
                bin.bodyDown = Arrays.copyOf(bin.bodyDown,oldSize+5);
                System.arraycopy(backCode, 0, bin.bodyDown,oldSize,5);

            }

        }

    }

    /**
     * Layout record for one block; addresses are absolute and include TOP_OFFSET.
     */
    private class Bin {
        public BodySprite parent;
        public int layer;
        public int address_top;
        /**
         * One past the end of the down code, which is where the next sibling starts.
         */
        public int address_bottom;
        /**
         * End of the children's code, where the down code begins.
         */
        public int address_bottom_start;
        /**
         * Value of totalBlocks when the Bin was made, which is how many blocks had finished layout
         * before it.
         */
        public Integer blockNum;
        public byte[] bodyUp;
        public byte[] bodyDown;
    }



}
