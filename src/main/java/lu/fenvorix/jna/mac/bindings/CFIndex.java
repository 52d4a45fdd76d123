package lu.fenvorix.jna.mac.bindings;

import com.sun.jna.IntegerType;
import com.sun.jna.Native;

/**
 * CoreFoundation's signed long index and length type.
 */
public class CFIndex extends IntegerType {

    private static final long serialVersionUID = 1L;

    public CFIndex() {
        this(0);
    }

    public CFIndex(long value) {
        super(Native.LONG_SIZE, value);
    }
}
