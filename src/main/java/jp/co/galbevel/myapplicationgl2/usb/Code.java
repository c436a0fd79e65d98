/*
 * Abstract base for a unit of data placed at an address. Subclasses supply toData, whose entry
 * count is the length, so getNextAddr gives where the following unit starts; setting an id also
 * registers the instance in the shared codeMap.
 */
package jp.co.galbevel.myapplicationgl2.usb;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Code {
    private int addr = 0;
    /**
     * -100 marks an unset id, and getLength throws until setCodeId has run.
     */
    private int codeId = -100;
    public static Map<Integer, Code> codeMap = new HashMap<>();

    public Code() {
    }

    public Code(int addr) {
        setAddr(addr);
    }

    public int getAddr() {
        return addr;
    }

    public void setAddr(int addr) {
        this.addr = addr;
    }

    public abstract List<String> toData();

    public int getLength() {
        if(codeId == -100)
            throw new IllegalStateException(getClass().getSimpleName());

        return toData().size();
    }

    public int getCodeId() {
        return codeId;
    }

    public void setCodeId(int codeId) {
        this.codeId = codeId;

        // A later instance given the same id replaces the earlier one in the map.
        codeMap.put(codeId, this);
    }

    public int getNextAddr() {
        return getAddr() + getLength();
    }
}
