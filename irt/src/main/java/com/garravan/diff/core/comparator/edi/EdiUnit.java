package com.garravan.diff.core.comparator.edi;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * A segment of an EDI payload; for a functional group or a message, its header segment, with the
 * segments (and messages) it holds, up to its trailer segment, as children.
 */
@Getter
public class EdiUnit {

    public enum Kind {
        SEGMENT,
        GROUP,
        MESSAGE
    }

    private final String segment;
    private final String tag;
    private final Kind kind;
    private final List<EdiUnit> children = new ArrayList<>();

    public EdiUnit(String segment, String tag, Kind kind) {
        this.segment = segment;
        this.tag = tag;
        this.kind = kind;
    }

    /**
     * The unit with everything it holds, one segment a line.
     */
    public String getText() {
        StringBuilder text = new StringBuilder(segment);
        for (EdiUnit child : children) {
            text.append('\n').append(child.getText());
        }
        return text.toString();
    }
}
