/*
 * Carries Java Boolean values as a single native byte: true becomes 1 and false 0. On the way back
 * only the byte 1 counts as true, so any other nonzero byte maps to false.
 */
package lu.fenvorix.jna.mac.bindings.mappers;

import com.sun.jna.FromNativeContext;
import com.sun.jna.ToNativeContext;
import com.sun.jna.TypeConverter;

public class BooleanTypeConverter implements TypeConverter {

    @Override
    public Object fromNative(Object nativeValue, FromNativeContext context) {
        return (Byte) nativeValue == 1;
    }

    @Override
    public Class<Byte> nativeType() {
        return Byte.TYPE;
    }

    @Override
    public Object toNative(Object value, ToNativeContext context) {
        return (Boolean) value ? 1 : 0;
    }
}
