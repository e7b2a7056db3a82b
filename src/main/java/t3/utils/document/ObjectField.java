package t3.utils.document;

import com.mongodb.DBObject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An embedded document, with its fields in document order.
 */
public class ObjectField extends Field
{
    private final Map<String, Field> fields = new LinkedHashMap<>();

    public ObjectField(String name, DBObject value, String parentPathName)
    {
        super(name, value, parentPathName);
        for (String key : value.keySet())
        {
            fields.put(key, Field.create(key, value.get(key), getPathName()));
        }
    }

    public Collection<Field> getFields()
    {
        return fields.values();
    }

    /**
     * Returns the field with that name, or null.
     */
    public Field getField(String name)
    {
        return fields.get(name);
    }

    @Override
    protected Collection<Field> getChildren()
    {
        return getFields();
    }
}
