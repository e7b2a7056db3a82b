package t3.utils.mongodb;

import com.mongodb.util.JSON;

/**
 * Converts values read from MongoDB to a readable form.
 */
public class MongoConverter
{
    /**
     * A string as it is; any other value (number, ObjectId, date, document) in MongoDB's JSON form.
     */
    @SuppressWarnings("deprecation")
    public String convertValueToString(Object value)
    {
        if (value instanceof String)
            return (String) value;
        return JSON.serialize(value);
    }
}
