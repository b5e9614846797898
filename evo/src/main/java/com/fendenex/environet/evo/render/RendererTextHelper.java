package com.fendenex.environet.evo.render;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * Text measurement for the PDF renderer.
 */
public final class RendererTextHelper {

    private static final RendererTextHelper INSTANCE = new RendererTextHelper();

    private RendererTextHelper() {
    }

    public static RendererTextHelper getInstance() {
        return INSTANCE;
    }

    /** The width of the text in points at the font size; characters the font lacks count as spaces. */
    public float getStringWidth(String text, PDFont font, float fontSize) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        try {
            return font.getStringWidth(text) / 1000f * fontSize;
        } catch (IOException | IllegalArgumentException e) {
            float width = 0;
            for (char c : text.toCharArray()) {
                try {
                    width += font.getStringWidth(String.valueOf(c)) / 1000f * fontSize;
                } catch (IOException | IllegalArgumentException inner) {
                    try {
                        width += font.getStringWidth(" ") / 1000f * fontSize;
                    } catch (IOException | IllegalArgumentException ignored) {
                        // a font without a space glyph adds nothing
                    }
                }
            }
            return width;
        }
    }
}
