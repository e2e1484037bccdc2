/*
 * Lookup filled once when the class loads; the EnumMap keeps its entries in MethodType order.
 * HEAD's descriptor lists no accepted option types.
 */
package app.youtube;

import java.util.EnumMap;
import java.util.Map;

/** Each method's descriptor: GET takes query parameters, HEAD nothing, POST a body or a form. */
public final class MethodRegistry {
    public static final Map<MethodType, MethodDescriptor> descriptors = new EnumMap<>(MethodType.class);

    static {
        descriptors.put(MethodType.GET, new MethodDescriptor(Map.class));
        descriptors.put(MethodType.HEAD, new MethodDescriptor());
        descriptors.put(MethodType.POST, new MethodDescriptor(byte[].class, String.class, Map.class));
    }
}
