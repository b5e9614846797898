// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.content.converter.enumeration;

public enum LineEnding {
    LF,
    CRLF
}
