/*
 * JNA binding to the ServiceManagement login-item switch. Its Boolean argument and result pass
 * through the byte converter registered in MacAPIOptions.
 */
package lu.fenvorix.jna.mac.bindings;

import com.sun.jna.Library;
import com.sun.jna.Native;

import lu.fenvorix.jna.mac.bindings.mappers.MacAPIOptions;

public interface ServiceManagement extends Library {

    ServiceManagement INSTANCE = Native.loadLibrary("ServiceManagement", ServiceManagement.class, MacAPIOptions.OPTIONS);

    boolean SMLoginItemSetEnabled(CFStringRef identifier, boolean enabled);
}
