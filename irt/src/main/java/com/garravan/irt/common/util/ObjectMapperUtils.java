/*
 * Builds a Jackson XmlMapper whose default pretty printer indents both objects and arrays with the
 * nested indenter. That indenter writes the system line separator followed by four spaces per
 * nesting level, copying from a shared space buffer. The printer only takes effect when indented
 * output is enabled on the mapper or writer.
 */
package com.garravan.irt.common.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.util.DefaultXmlPrettyPrinter;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import javax.xml.stream.XMLStreamException;

import org.codehaus.stax2.XMLStreamWriter2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectMapperUtils {

    private static final Logger log = LoggerFactory.getLogger(ObjectMapperUtils.class);

    private ObjectMapperUtils() {
    }

    /***
     * Returns xml object mapper with 4 spaces for indentation
     * @return xml object mapper
     */
    public static ObjectMapper getXmlObjectMapperWithLf4SpacesIndenter() {
        XmlMapper xmlMapper = new XmlMapper();

        // The printer is replaced only when the mapper's default is a DefaultXmlPrettyPrinter;
        // otherwise the mapper is returned unchanged.
        if (xmlMapper.getSerializationConfig().getDefaultPrettyPrinter() instanceof DefaultXmlPrettyPrinter) {
            DefaultXmlPrettyPrinter printer = new DefaultXmlPrettyPrinter();
            DefaultXmlPrettyPrinter.Indenter indenter = new Lf4SpacesIndenter();
            printer.indentObjectsWith(indenter);
            printer.indentArraysWith(indenter);
            xmlMapper.setDefaultPrettyPrinter(printer);
        }

        return xmlMapper;
    }

    private static class Lf4SpacesIndenter implements DefaultXmlPrettyPrinter.Indenter, Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Line separator of the running system, "\n" if it can't be read.
         */
        private static final String SYSTEM_LINE_SEPARATOR;

        static {
            String lf = null;
            try {
                lf = System.getProperty("line.separator");
            } catch (Exception ex) {
                lf = "\n";
            }
            SYSTEM_LINE_SEPARATOR = lf;
        }

        /**
         * 4096 spaces are enough for 1024 levels in a single write.
         */
        private static final int SPACE_COUNT = 4 * 1024;

        private static final char[] SPACES = new char[SPACE_COUNT];

        static {
            Arrays.fill(SPACES, ' ');
        }

        public boolean isInline() {
            // Returning false makes every indentation start on a new line.
            return false;
        }

        public void writeIndentation(XMLStreamWriter2 sw, int level) throws XMLStreamException {
            sw.writeRaw(SYSTEM_LINE_SEPARATOR);
            level *= 4;
            // Full 4096-space chunks are written while more remain, then the remainder. For
            // example, level 1100 needs 4400 spaces: one chunk of 4096, then 304.
            for (; level > SPACE_COUNT; level -= SPACES.length) {
                sw.writeRaw(SPACES, 0, SPACE_COUNT);
            }
            sw.writeRaw(SPACES, 0, level);
        }

        public void writeIndentation(JsonGenerator jg, int level) throws IOException {
            jg.writeRaw(SYSTEM_LINE_SEPARATOR);
            level *= 4;
            // Same chunking as the XML writer, applied to JSON output.
            for (; level > SPACE_COUNT; level -= SPACES.length) {
                jg.writeRaw(SPACES, 0, SPACE_COUNT);
            }
            jg.writeRaw(SPACES, 0, level);
        }

        public Lf4SpacesIndenter() {
        }
    }
}
