package t3.utils;

import com.mongodb.DBObject;

/**
 * Reads and removes fields of a document by a dotted path such as "a.b.c". A BasicDBList is a
 * DBObject too, so a path steps into arrays by index, as in "tags.0".
 */
public class MongoUtils
{
    /**
     * Returns the value at the path, or null where any step of it is missing.
     */
    public static Object getEmbeddedField(DBObject dbObject, String path)
    {
        Object current = dbObject;
        for (String name : path.split("\\."))
        {
            if (!(current instanceof DBObject) || !((DBObject) current).containsField(name))
                return null;
            current = ((DBObject) current).get(name);
        }
        return current;
    }

    /**
     * Removes the field at the path. Does nothing where it is absent.
     */
    public static void removeEmbeddedField(DBObject dbObject, String path)
    {
        int lastDot = path.lastIndexOf('.');
        Object parent = lastDot == -1 ? dbObject : getEmbeddedField(dbObject, path.substring(0, lastDot));
        String name = path.substring(lastDot + 1);
        if (parent instanceof DBObject && ((DBObject) parent).containsField(name))
            ((DBObject) parent).removeField(name);
    }
}
