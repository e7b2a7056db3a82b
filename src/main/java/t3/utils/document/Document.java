package t3.utils.document;

import com.mongodb.DBObject;

/**
 * The root of a document tree, built from a DBObject. Its own name and path name are empty, so its
 * fields' path names start with their own names.
 */
public class Document extends ObjectField
{
    public Document(DBObject dbObject)
    {
        super("", dbObject, null);
    }
}
