package t3.utils.mongodb.json.parser;

import com.mongodb.BasicDBObject;

import t3.utils.json.JsonParseException;

/**
 * Parses a query written in MongoDB's JSON, such as {status: "x"} or {_id: ObjectId("...")}, with
 * the driver's own parser.
 */
public class JsonParserMongoDB
{
    public BasicDBObject parse(String json) throws JsonParseException
    {
        try
        {
            return BasicDBObject.parse(json);
        }
        catch (RuntimeException e)
        {
            throw new JsonParseException("Invalid MongoDB JSON: " + json, e);
        }
    }
}
