/*
 * Parses semicolon-separated CSV uploads into request objects for sending messages or checking
 * them. Each method strips a leading byte order mark and decodes the bytes as UTF-8. It then skips
 * any leading "sep=" rows plus one header row, and maps every remaining row to an item. Send rows
 * must have exactly three cells. Check rows must have at least five, and the fifth must be an
 * integer.
 */
package com.garravan.irt.service.messagesender;

import com.garravan.irt.changetracking.tagging.AbstractCsvPayloadParser;
import com.garravan.irt.service.messagesender.dto.CheckMessagesParsedRequest;
import com.garravan.irt.service.messagesender.dto.SendMessagesParsedRequest;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MessageSenderCsvParser extends AbstractCsvPayloadParser {

    private static final Logger log = LoggerFactory.getLogger(MessageSenderCsvParser.class);

    public MessageSenderCsvParser() {
    }

    public SendMessagesParsedRequest parseSendMessagesRequest(byte[] csvPayload) throws Exception {
        // The byte order mark is removed before decoding, so the first header cell does not start
        // with a stray character.
        csvPayload = checkAndRemoveBOMIfNeeds(csvPayload);
        List<SendMessagesParsedRequest.Item> items = new ArrayList<>();

        try (
            CSVReader reader = new CSVReaderBuilder(new StringReader(new String(csvPayload, StandardCharsets.UTF_8)))
                .withCSVParser(new CSVParserBuilder().withSeparator(';').build())
                .build();
        ) {
            String[] values;
            // Leading rows whose first cell starts with "sep=" are skipped. The first row that is
            // not one of these is taken as the header and dropped. From then on every row is data.
            boolean titleRowIsSkipped = false;
            while ((values = reader.readNext()) != null) {
                if (!titleRowIsSkipped) {
                    // An empty row here is taken as the header row and dropped.
                    if (!ArrayUtils.isEmpty(values) && isRowSeparator(values)) {
                        continue;
                    } else {
                        titleRowIsSkipped = true;
                        continue;
                    }
                }
                // One bad row aborts the whole parse, and no partial request is returned.
                if (ArrayUtils.isEmpty(values) || values.length != 3) {
                    throw new IllegalArgumentException(
                        String.format("Invalid row in the csv file: '%s'. 3 elements were expected, but got %d", Arrays.toString(values), values.length)
                    );
                }
                // The cells map to the item in column order: first, second, third.
                SendMessagesParsedRequest.Item item = new SendMessagesParsedRequest.Item(values[0], values[1], values[2]);
                items.add(item);
            }
            log.debug("Parse {} rows from the csv file", items.size());
        }

        return new SendMessagesParsedRequest(items);

    }

    public CheckMessagesParsedRequest parseCheckMessagesRequest(byte[] csvPayload) throws Exception {
        csvPayload = checkAndRemoveBOMIfNeeds(csvPayload);
        List<CheckMessagesParsedRequest.Item> items = new ArrayList<>();

        try (
            CSVReader reader = new CSVReaderBuilder(new StringReader(new String(csvPayload, StandardCharsets.UTF_8)))
                .withCSVParser(new CSVParserBuilder().withSeparator(';').build())
                .build();
        ) {
            String[] values;
            boolean titleRowIsSkipped = false;
            while ((values = reader.readNext()) != null) {
                if (!titleRowIsSkipped) {
                    if (!ArrayUtils.isEmpty(values) && isRowSeparator(values)) {
                        continue;
                    } else {
                        titleRowIsSkipped = true;
                        continue;
                    }
                }
                // No length check is made here. Cells after the fifth are ignored, and fewer than
                // five cells throw ArrayIndexOutOfBoundsException. A fifth cell that is not an
                // integer, including one with surrounding spaces, throws NumberFormatException.
                CheckMessagesParsedRequest.Item item = new CheckMessagesParsedRequest.Item(
                    values[0], values[1], values[2], values[3], Integer.parseInt(values[4])
                );
                items.add(item);
            }
            log.debug("Parse {} rows from the csv file", items.size());
        }

        return new CheckMessagesParsedRequest(items);

    }

    /**
     * Only the first cell is tested. A "sep=;" line split on ';' gives ["sep=", ""], so it
     * matches. This is the line the report builder writes first.
     */
    private boolean isRowSeparator(String[] values) {
        return values[0].startsWith("sep=");
    }

}
