/*
 * Base for CSV exports of entity lists. Subclasses turn each entity into an ordered row of values
 * and assemble the full byte content in build(). This base holds the entity list and supplies the
 * shared separator hint and date formatting.
 */
package com.garravan.irt.service.report;

import com.garravan.irt.common.model.AbstractEntity;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CsvReportBuilder<T extends AbstractEntity> {

    private static final Logger log = LoggerFactory.getLogger(CsvReportBuilder.class);
    /**
     * Spreadsheet programs read a first line of "sep=;" as the column separator, so
     * semicolon-separated files open with their columns split.
     */
    protected static final String DEFAULT_CSV_SEPARATOR = "sep=;\n";
    /**
     * FastDateFormat is thread-safe, which lets a single static instance serve every builder.
     */
    protected static final FastDateFormat STANDARD_DATE_FORMAT = FastDateFormat.getInstance("dd/MM/yyyy HH:mm:ss");

    protected List<T> entities;

    public CsvReportBuilder(final List<T> entities) {
        this.entities = entities;
    }

    public abstract byte[] build();

    protected abstract List<Object> getValuesForCsvReport(T entity);

    /**
     * A null date gives null, which subclasses render as an empty cell rather than the text
     * "null".
     */
    public String formatDate(Date creationDate) {
        if (creationDate == null) {
            return null;
        }
        return STANDARD_DATE_FORMAT.format(creationDate);
    }
}
