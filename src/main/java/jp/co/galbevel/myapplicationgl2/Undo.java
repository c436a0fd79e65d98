/*
 * A linear undo history of block layouts. pushUndo snapshots every BodySprite into an UndoBuffer
 * array with a focus point, first dropping all entries at or after undoIndex, so a push after
 * stepping back discards the redo tail. undoIndex ends one past the latest push. Callers move it
 * with setUndoIndex and read snapshots with getUndoBuffer. The dirty flag is set by each push and
 * by any index move.
 */
package jp.co.galbevel.myapplicationgl2;

import android.graphics.PointF;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Undo {
    private int undoIndex = 0;
    public static int NULL_ID = -1;
    private boolean dirty = false;
    private List<UndoBuffer[]> undoBuffers = new ArrayList<UndoBuffer[]>();
    private List<PointF> focusBuffers = new ArrayList<PointF>();

    public UndoBuffer[] bodySpriteToUndoBuffer(BodySprite[] bodys){
        int size = bodys.length;
        UndoBuffer[] buf = new UndoBuffer[size];
        for(int i=0; i<size; i++) {
            buf[i] = new UndoBuffer(bodys[i]);
        }
        return buf;
    }
    /**
     * With 5 entries and undoIndex 3, the loop removes position 3 twice, leaving 3, then appends
     * the new entry, giving size 4 and undoIndex 4. focusp is stored by reference.
     */
    public UndoBuffer[] pushUndo(BodySprite[] bodys, PointF focusp){
        UndoBuffer[] b = bodySpriteToUndoBuffer(bodys);
        int s = undoBuffers.size();
        for(int i=undoIndex; i<s; i++) {
            undoBuffers.remove(undoIndex);
            focusBuffers.remove(undoIndex);
        }
        undoBuffers.add(b);
        focusBuffers.add(focusp);
        undoIndex = undoBuffers.size();
        dirty = true;
        return b;
    }
    public boolean isDirty(){
        return dirty;
    }
    public void clearDirty(){
        dirty = false;
    }
    public void setDirty(boolean b){
        dirty = b;
    }
    public int getUndoIndex(){
        return undoIndex;
    }
    public void setUndoIndex(int u){
        // Dirty only if the index actually moves.
        dirty = (undoIndex!=u);
        undoIndex = u;
    }
    /**
     * Returns null out of range. The stored focus is copied into the caller's focusp instead of
     * being returned.
     */
    public UndoBuffer[] getUndoBuffer(int index, PointF focusp){
        if(index<0 || index>=undoBuffers.size())return null;
        if(focusp != null && focusBuffers!=null && focusBuffers.size()>index) {
            focusp.x = focusBuffers.get(index).x;
            focusp.y = focusBuffers.get(index).y;
        }
        return undoBuffers.get(index);
    }

    /**
     * Serializable snapshot of one block. Linked blocks are saved as block IDs read from each
     * joint's bodyB user data, or NULL_ID when there is no link.
     */
    public static class UndoBuffer implements Serializable {
        private static final long serialVersionUID = 6255752248513019027L;
        public final String type; // button type
        public final float x;
        public final float y;
        public final int next; // next button id
        public final int[] child;
        public final int[] slotIndex;
        public final float th;
        public final int group;
        public final boolean useOutFalse;

        public UndoBuffer() {
            type = TAG.BTN_START_TAG;
            x = 0.f;
            y = 0.f;
            next = NULL_ID;
            child = new int[0];
            slotIndex = new int[0];
            th = 0.f;
            group = 0;
            useOutFalse = false;
        }

        public UndoBuffer(BodySprite body) {
            type = body.tag;
            x = body.bodyUp.getPosition().x;
            y = body.bodyUp.getPosition().y;
            useOutFalse = body.useOutFalse;
            if (body.next == null)
                next = NULL_ID;
            else
                next = ((BodySprite) body.next.getBodyB().getUserData()).getBlockID();

            if (body.child != null) {
                child = new int[body.child.length];

                for (int i = 0; i < child.length; i++) {
                    if (body.child[i] != null)
                        child[i] = ((BodySprite) body.child[i].getBodyB().getUserData()).getBlockID();
                    else
                        child[i] = NULL_ID;
                }
            } else child = new int[0];

            int aryCnt = 0;

            if (body.slots != null) aryCnt += body.slots.length;

            if (body.outputSlot != null) aryCnt += body.outputSlot.length;

            // Input slot indices come first, then output ones. For example, 2 inputs and 1 output
            // give [in0, in1, out0].
            slotIndex = new int[aryCnt];

            // input slots first, then output slots
            for (int i = 0; i < slotIndex.length; i++) {
                if (i < body.slots.length) {
                    slotIndex[i] = body.slots[i].getIndex();
                } else {
                    slotIndex[i] = body.outputSlot[i - body.slots.length].getIndex();
                }
            }

            th = body.THParam;
            group = body.getGroup();
        }
    }
}
