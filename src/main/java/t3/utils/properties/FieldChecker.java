package t3.utils.properties;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Checks that a property map holds the keys that it needs.
 */
public class FieldChecker
{
    /**
     * Returns the required keys that the map lacks, an empty set when none.
     */
    public static Set<String> getMissingFields(Set<String> required, Map<String, Object> map)
    {
        Set<String> missing = new HashSet<>(required);
        missing.removeAll(map.keySet());
        return missing;
    }
}
