package com.garravan.irt.pro.integration.util;

import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Maps a date to the xs:dateTime text on the wire, with its time zone offset; null stays null.
 */
public class DateAdapter extends XmlAdapter<String, Date> {

    @Override
    public Date unmarshal(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return DatatypeConverter.parseDateTime(value.trim()).getTime();
    }

    @Override
    public String marshal(Date value) {
        if (value == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(value);
        return DatatypeConverter.printDateTime(calendar);
    }
}
