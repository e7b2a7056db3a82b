package t3.utils.document;

/**
 * How a field compares with its counterpart in the other document.
 */
public enum SyncType
{
    DIFFERING_SOURCE_SIDE,
    DIFFERING_TARGET_SIDE,
    SOURCE_ONLY_SOURCE_SIDE,
    TARGET_ONLY_TARGET_SIDE
}
