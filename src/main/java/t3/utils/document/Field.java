package t3.utils.document;

import com.mongodb.DBObject;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * One field of a document tree, with the sync type and counterpart that a comparison marks on it.
 * Its path name is the dotted path from the document's root, array elements named by their index.
 */
public class Field
{
    private final String name;
    private final Object value;
    private final String pathName;
    private SyncType syncType;
    private Field correspondingField;

    public Field(String name, Object value, String parentPathName)
    {
        this.name = name;
        this.value = value;
        this.pathName = parentPathName == null || parentPathName.isEmpty() ? name : parentPathName + "." + name;
    }

    /**
     * Makes an ArrayField of a list, an ObjectField of an embedded document and a Field of any
     * other value.
     */
    static Field create(String name, Object value, String parentPathName)
    {
        if (value instanceof List)
            return new ArrayField(name, (List<?>) value, parentPathName);
        if (value instanceof DBObject)
            return new ObjectField(name, (DBObject) value, parentPathName);
        return new Field(name, value, parentPathName);
    }

    protected Collection<Field> getChildren()
    {
        return Collections.emptyList();
    }

    public String getName()
    {
        return name;
    }

    public Object getValue()
    {
        return value;
    }

    public String getPathName()
    {
        return pathName;
    }

    public SyncType getSyncType()
    {
        return syncType;
    }

    public void setSyncType(SyncType syncType)
    {
        this.syncType = syncType;
    }

    /**
     * Sets the sync type of this field and of every field below it.
     */
    public void setSyncTypeForAll(SyncType syncType)
    {
        this.syncType = syncType;
        for (Field child : getChildren())
        {
            child.setSyncTypeForAll(syncType);
        }
    }

    public Field getCorrespondingField()
    {
        return correspondingField;
    }

    public void setCorrespondingField(Field correspondingField)
    {
        this.correspondingField = correspondingField;
    }

    @Override
    public String toString()
    {
        return pathName + "=" + value;
    }
}
