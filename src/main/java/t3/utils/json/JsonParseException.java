package t3.utils.json;

/**
 * Thrown when a JSON text cannot be parsed.
 */
public class JsonParseException extends Exception
{
    public JsonParseException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
