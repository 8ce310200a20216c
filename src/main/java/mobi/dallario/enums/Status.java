package mobi.dallario.enums;

/**
 * Processing state of a stored message. Stored with toString() and read back with valueOf, so the
 * text is the constant name.
 */
public enum Status {
    OPEN,
    INPROCESS,
    PROCESSED,
    ERROR
}
