/*
 * Holds one shared ObjectMapper, set up when the class loads, that ignores JSON properties with no
 * matching field instead of failing on them.
 */
package eu.galrezo.bi.mobile;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonMapper {

    private static final ObjectMapper instance;

    static {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        instance = mapper;
    }

    public static ObjectMapper getInstance() {
        return instance;
    }

    private JsonMapper() {
    }
}
