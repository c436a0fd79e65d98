package jp.co.galbevel.myapplicationgl2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jbox2d.dynamics.World;
import org.robolectric.RobolectricTestRunner;

import jp.co.galbevel.myapplicationgl2.usb.Build;

import static org.junit.Assert.assertEquals;

/** The byte code that Test and Build write: where its jumps land, how it ends, its size. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    /**
     * Jumps are an opcode followed by a 4-byte little-endian target.
     */
    private static final int RC_JUMP = 0x81, RC_C_JUMP = 0xE0, RC_STOP = 0x80;

    @After
    public void cleanUp() {
        Phone.cleanUp();
    }

    /** The target of the jump whose opcode is at addr (RAM code starts at 0x400). */
    private static int jump(byte[] code, int addr, int opcode) {
        int i = addr - 0x400;
        assertEquals(opcode, code[i] & 0xFF);
        return (code[i + 1] & 0xFF) | (code[i + 2] & 0xFF) << 8 | (code[i + 3] & 0xFF) << 16 | (code[i + 4] & 0xFF) << 24;
    }

    @Test
    public void ifBranchesAndLoopsJumpToTheirBlocks() {
        Phone phone = Phone.start();
        // start, wait, if (true: output, false: output), ifloop (output), end
        phone.chainUnderStart(TAG.BTN_WAIT_TAG, 1);
        phone.onGl(() -> {
            World world = phone.prog()._myWorld;
            BodySprite ifBlock = phone.newBlock(TAG.BTN_IF_TAG);
            Phone.next(phone.startBlock()).ConnectToChild(ifBlock, world, false, 0);
            ifBlock.ConnectToChild(phone.newBlock(TAG.BTN_OUTPUT_TAG), world, true, 0);
            ifBlock.ConnectToChild(phone.newBlock(TAG.BTN_OUTPUT_TAG), world, true, 1);
            BodySprite ifloop = phone.newBlock(TAG.BTN_IFLOOP_TAG);
            ifBlock.ConnectToChild(ifloop, world, false, 0);
            ifloop.ConnectToChild(phone.newBlock(TAG.BTN_OUTPUT_TAG), world, true, 0);
            ifloop.ConnectToChild(phone.newBlock(TAG.BTN_END_TAG), world, false, 0);
            phone.prog().UpdateWidth();
        });
        phone.frames(1);

        byte[] code = new Build(true, 75).build(phone.startBlock());
        // start 16 bytes, wait 3, if 23, an output 7 and a jump back 5 for each branch, the if's
        // exit jump 5, the loop's output 7 and jump back 5, the loop's check 20, end 17
        int ifAt = 0x400 + 16 + 3, trueAt = ifAt + 23, falseAt = trueAt + 12, exitAt = falseAt + 12;
        // These work out to ifAt 0x413, trueAt 0x42A, falseAt 0x436, exitAt 0x442, loopAt 0x447,
        // checkAt 0x453 and endAt 0x467.
        int loopAt = exitAt + 5, checkAt = loopAt + 12, endAt = checkAt + 20;
        // The conditional jump 13 bytes into the if skips to the false branch. The plain jump at
        // 18 enters the true branch.
        assertEquals(falseAt, jump(code, ifAt + 13, RC_C_JUMP));
        assertEquals(trueAt, jump(code, ifAt + 18, RC_JUMP));
        assertEquals(exitAt, jump(code, trueAt + 7, RC_JUMP));
        assertEquals(exitAt, jump(code, falseAt + 7, RC_JUMP));
        assertEquals(loopAt, jump(code, exitAt, RC_JUMP));
        assertEquals(checkAt, jump(code, loopAt + 7, RC_JUMP));
        // The loop's check jumps back to the loop body while its condition holds.
        assertEquals(loopAt, jump(code, checkAt + 15, RC_C_JUMP));
        // The stop opcode is the last of end's 17 bytes.
        assertEquals(RC_STOP, code[endAt + 16 - 0x400] & 0xFF);
        // 0x67 + 17 = 120 bytes of code, padded up to 256.
        assertEquals(256, code.length);
    }

    @Test
    public void aChainWithoutEndStopsAfterItsLastBlockAndImagesArePadded() {
        Phone phone = Phone.start();
        byte[] ram = new Build(true, 75).build(phone.startBlock());
        assertEquals(256, ram.length);
        // the start block's 16 bytes, then the 17-byte stop
        assertEquals(RC_STOP, ram[16 + 16] & 0xFF);

        phone.chainUnderStart(TAG.BTN_OUTPUT_TAG, 40);
        // 40 outputs of 7 bytes plus start and stop come to 313 bytes, padded to 512 for RAM. The
        // flash image of the same chain is 1024.
        assertEquals(512, new Build(true, 75).build(phone.startBlock()).length);
        assertEquals(1024, new Build(false, 75).build(phone.startBlock()).length);
    }
}
