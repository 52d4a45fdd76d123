/*
 * Typed pointer handle for string values passed between the Foundation and ServiceManagement
 * bindings.
 */
package lu.fenvorix.jna.mac.bindings;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

public class CFStringRef extends PointerByReference {
    public CFStringRef() {
    }

    public CFStringRef(Pointer value) {
        super(value);
    }
}
