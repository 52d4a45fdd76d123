/*
 * Default JNA type mapping plus a byte-based converter for Boolean values.
 */
package lu.fenvorix.jna.mac.bindings.mappers;

import com.sun.jna.DefaultTypeMapper;

public class MacTypeMapper extends DefaultTypeMapper {

    public MacTypeMapper() {
        addTypeConverter(Boolean.class, new BooleanTypeConverter());
    }
}
