package t3.utils.json;

import com.google.common.escape.Escaper;
import com.google.common.escape.Escapers;

/**
 * Escapers that write text the way a JSON string literal does.
 */
public class JSONEscapers
{
    /**
     * Escapes backslash, double quote, newline, carriage return and tab for display.
     */
    public static final Escaper STRING_ESCAPER_DISPLAY = Escapers.builder()
        .addEscape('\\', "\\\\")
        .addEscape('"', "\\\"")
        .addEscape('\n', "\\n")
        .addEscape('\r', "\\r")
        .addEscape('\t', "\\t")
        .build();
}
