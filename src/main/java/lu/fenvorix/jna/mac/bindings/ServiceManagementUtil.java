/*
 * Builds a native string from the identifier via Foundation, sized by its UTF-16 length, and
 * passes it to ServiceManagement to enable or disable a login item.
 */
package lu.fenvorix.jna.mac.bindings;

public class ServiceManagementUtil {

    private ServiceManagementUtil() {
    }

    public static boolean SMLoginItemSetEnabled(String identifier, boolean enabled) {
        return ServiceManagement.INSTANCE.SMLoginItemSetEnabled(
                Foundation.INSTANCE.CFStringCreateWithCharacters(null, identifier.toCharArray(), new CFIndex(identifier.length())),
                enabled
        );
    }
}
