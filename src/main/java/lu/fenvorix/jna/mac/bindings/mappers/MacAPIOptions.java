/*
 * Shared JNA load options that install MacTypeMapper, so bindings loaded with OPTIONS convert
 * Boolean through single bytes.
 */
package lu.fenvorix.jna.mac.bindings.mappers;

import com.sun.jna.Library;

import java.util.HashMap;
import java.util.Map;

public interface MacAPIOptions extends Library {
    Map<String, Object> OPTIONS = new HashMap<String, Object>() {{
        put(OPTION_TYPE_MAPPER, new MacTypeMapper());
    }};
}
