/*
 * Formatting walker for jdom2 output that writes text runs untrimmed and drops a run made only of
 * whitespace text nodes that each start with a newline.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.jdom2.CDATA;
import org.jdom2.Content;
import org.jdom2.Text;
import org.jdom2.Verifier;
import org.jdom2.output.support.AbstractFormattedWalker;
import org.jdom2.output.support.FormatStack;

@Slf4j
public class CustomWalker extends AbstractFormattedWalker {

    public CustomWalker(final List<? extends Content> content, final FormatStack fstack, final boolean escape) {
        super(content, fstack, escape);
    }

    @Override
    protected void analyzeMultiText(final MultiText mtext, final int offset, final int len) {
        // check whether the content consists only of trailing blank lines
        int ln = len;
        // Scans backwards, and ln reaches -1 only when every node qualifies: for ["\n  ", "\n"]
        // nothing is written, for ["abc", "\n  "] the scan stops at index 0 and both nodes are
        // written.
        while (--ln >= 0) {
            Content c = get(offset + ln);
            if (!(c instanceof Text) || !c.getValue().startsWith("\n") || !Verifier.isAllXMLWhitespace(c.getValue())) {
                break;
            }
        }

        if (ln < 0) {
            // there was only trailing blank space
            return;
        }

        // Every node, trailing blank ones included, is appended with Trim.NONE so inner spacing
        // survives; content other than text or CDATA goes out raw.
        for (int i = 0; i < len; i++) {
            Content c = get(offset + i);
            switch (c.getCType()) {
                case Text:
                    mtext.appendText(Trim.NONE, ((Text) c).getValue());
                    break;
                case CDATA:
                    mtext.appendCDATA(Trim.NONE, ((CDATA) c).getValue());
                    break;
                default:
                    mtext.appendRaw(c);
            }
        }
    }
}
