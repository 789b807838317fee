/*
 * Creates a DTO from a parsed JSON map by reflection on the class's public Map constructor,
 * turning each failure into one checked exception.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class OpenSearchPluginDTOCreator {

    private OpenSearchPluginDTOCreator() {
    }

    /**
     * Calls the class's constructor that takes a Map.
     */
    public static <T extends OpenSearchPluginDTO> T newInstance(Class<T> clazz, Map<String, Object> map) throws OpenSearchPluginDTOInstantiationException {
        try {
            // getConstructor finds only public constructors, so a class whose Map constructor is
            // protected, such as EmptyActionDTO, fails with a NoSuchMethodException.
            return clazz.getConstructor(Map.class).newInstance(map);
        } catch (InvocationTargetException ex) {
            // The constructor itself threw, for example on a missing required field. Its cause and
            // message are passed on in place of the reflection wrapper.
            throw new OpenSearchPluginDTOInstantiationException("Failed to create a '" + clazz.getSimpleName() + "': " + ex.getCause().getMessage(), ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw new OpenSearchPluginDTOInstantiationException("Failed to create a '" + clazz.getSimpleName() + "'.", ex);
        }
    }
}
