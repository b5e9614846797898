package com.garravan.irt.devops.pitocpimigration.mapping;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jdom2.Content;
import org.jdom2.output.support.AbstractXMLOutputProcessor;
import org.jdom2.output.support.FormatStack;
import org.jdom2.output.support.Walker;

/**
 * Custom XML output processor. Writes self-closing tags without a space before the slash
 * (<value/> instead of <value />) and keeps text content untrimmed by using {@link CustomWalker}.
 */
public final class CustomXMLOutputProcessor extends AbstractXMLOutputProcessor {

    @Override
    protected Walker buildWalker(final FormatStack fstack, final List<? extends Content> content, final boolean escape) {
        return new CustomWalker(content, fstack, escape);
    }

    @Override
    protected void write(Writer out, String str) throws IOException {
        // Only the exact string " />" is rewritten, so other output containing it is untouched.
        if (" />".equals(str)) {
            str = "/>";
        }
        super.write(out, str);
    }
}
