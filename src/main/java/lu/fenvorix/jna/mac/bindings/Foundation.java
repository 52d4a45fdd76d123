/*
 * JNA binding to the Foundation library, loaded once into INSTANCE with the shared MacAPIOptions
 * type mapper. It creates native strings from char arrays and reads back their length and
 * characters.
 */
package lu.fenvorix.jna.mac.bindings;

import com.sun.jna.Library;
import com.sun.jna.Native;

import lu.fenvorix.jna.mac.bindings.mappers.MacAPIOptions;

public interface Foundation extends Library {

    Foundation INSTANCE = Native.loadLibrary("Foundation", Foundation.class, MacAPIOptions.OPTIONS);

    CFStringRef CFStringCreateWithCharacters(Void allocator, char[] chars, CFIndex length);

    CFIndex CFStringGetLength(CFStringRef theString);
    void CFStringGetCharacters(CFStringRef theString, CFRange.ByValue range, char[] buffer);

}
