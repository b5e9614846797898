package com.garravan.diff.core.comparator.text;

import com.garravan.diff.core.enumeration.DiffType;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A stretch of compared text: the same in both (NONE), only in the old or new text, or changed
 * from oldText to newText.
 */
@Getter
@AllArgsConstructor
public class TextSegment {

    private final DiffType diffType;
    /**
     * null when the stretch is only in the new text.
     */
    private final String oldText;
    /**
     * null when the stretch is only in the old text.
     */
    private final String newText;
    private final int diffId;
}
