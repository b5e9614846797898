/*
 * Formats adapter monitoring search results for the pi polling service. It unwraps a
 * MessageSearchReturnValue into a list of AdapterFrameworkIrtData, and it builds a one-line
 * sender-to-receiver interface key either from the raw web-service AdapterFrameworkData or from
 * the flattened AdapterFrameworkIrtData. Both key builders use the same eight-segment layout, so
 * the result has the same shape whichever type it was built from. None of the methods keep state
 * between calls.
 */
package com.garravan.irt.service.polling.pi.utils;

import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.ArrayOfAdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.MessageInterface;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.MessageParty;
import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.MessageSearchReturnValue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AdapterFrameworkDataUtils {

    /**
     * Returns a new empty list when the result, its list wrapper, the wrapper's value or the inner
     * AdapterFrameworkData list is null or empty, so callers never get null. Otherwise each
     * element goes through AdapterFrameworkIrtData.buildFromAdapterFrameworkData in source order,
     * and one output entry is made per input entry.
     */
    public static List<AdapterFrameworkIrtData> getAfdListFromLookupResult(MessageSearchReturnValue messagesLookupResult) {
        // The checks run from the outer object inwards, and the || stops at the first null.
        // Without that order, each later getter call would throw a NullPointerException on the
        // missing level above it.
        if (
            messagesLookupResult == null || messagesLookupResult.getList() == null || messagesLookupResult.getList().getValue() == null ||
            CollectionUtils.isEmpty(messagesLookupResult.getList().getValue().getAdapterFrameworkData())
        ) {
            return new ArrayList<>();
        }
        return messagesLookupResult.getList().getValue().getAdapterFrameworkData()
            .stream()
            .map(AdapterFrameworkIrtData::buildFromAdapterFrameworkData)
            .collect(Collectors.toList());
    }

    /**
     * Returns null only for a null argument. Any other missing level (the wrapper, its value or
     * the name/namespace holder) gives an empty segment instead of an exception, so the string
     * always has seven pipes and one " -> ". For example, sender party "P1", component "C1",
     * interface "I1" and namespace "urn:a" with no receiver data give "P1|C1|I1|urn:a -> |||".
     */
    public static String createMessageInterfaceFromAdapterFrameworkData(AdapterFrameworkData adapterFrameworkData) {
        if (adapterFrameworkData == null) {
            return null;
        }

        // Each argument repeats the full null-guard chain before it reads getValue(), because any
        // wrapper along the path may be absent on its own. StringUtils.defaultIfEmpty(x, "") only
        // turns a null value into ""; an empty string stays empty.
        return String.format(
            "%s|%s|%s|%s -> %s|%s|%s|%s", // Sender party name|Sender component name|Sender interface name|Sender interface namespace -> Receiver party name|Receiver component name| Receiver interface name|Receiver interface namespace
            adapterFrameworkData.getSenderParty() != null
                && adapterFrameworkData.getSenderParty().getValue() != null
                && adapterFrameworkData.getSenderParty().getValue().getName() != null
                ? StringUtils.defaultIfEmpty(adapterFrameworkData.getSenderParty().getValue().getName().getValue(), "")
                : "",
            adapterFrameworkData.getSenderName() != null
                ? StringUtils.defaultIfEmpty(adapterFrameworkData.getSenderName().getValue(), "")
                : "",
            adapterFrameworkData.getSenderInterface() != null
                && adapterFrameworkData.getSenderInterface().getValue() != null
                && adapterFrameworkData.getSenderInterface().getValue().getName() != null
                ? StringUtils.defaultIfEmpty(adapterFrameworkData.getSenderInterface().getValue().getName().getValue(), "")
                : "",
            adapterFrameworkData.getSenderInterface() != null
                && adapterFrameworkData.getSenderInterface().getValue() != null
                && adapterFrameworkData.getSenderInterface().getValue().getNamespace() != null
                ? StringUtils.defaultIfEmpty(adapterFrameworkData.getSenderInterface().getValue().getNamespace().getValue(), "")
                : "",
            adapterFrameworkData.getReceiverParty() != null
                && adapterFrameworkData.getReceiverParty().getValue() != null
                && adapterFrameworkData.getReceiverParty().getValue().getName() != null
                ? StringUtils.defaultIfEmpty(adapterFrameworkData.getReceiverParty().getValue().getName().getValue(), "")
                : "",
            adapterFrameworkData.getReceiverName() != null
                ? StringUtils.defaultIfEmpty(adapterFrameworkData.getReceiverName().getValue(), "")
                : "",
            adapterFrameworkData.getReceiverInterface() != null
                && adapterFrameworkData.getReceiverInterface().getValue() != null
                && adapterFrameworkData.getReceiverInterface().getValue().getName() != null
                ? StringUtils.defaultIfEmpty(adapterFrameworkData.getReceiverInterface().getValue().getName().getValue(), "")
                : "",
            adapterFrameworkData.getReceiverInterface() != null
                && adapterFrameworkData.getReceiverInterface().getValue() != null
                && adapterFrameworkData.getReceiverInterface().getValue().getNamespace() != null
                ? StringUtils.defaultIfEmpty(adapterFrameworkData.getReceiverInterface().getValue().getNamespace().getValue(), "")
                : ""
        );
    }

    /**
     * Builds the same layout as createMessageInterfaceFromAdapterFrameworkData, but reads the
     * already flattened String fields, so only null fields need defaulting to "". A null DTO gives
     * null, and a DTO with all fields null gives "||| -> |||".
     */
    public static String createMessageInterfaceFromAdapterFrameworkIrtData(AdapterFrameworkIrtData afd) {
        if (afd == null) {
            return null;
        }
        return String.format(
            "%s|%s|%s|%s -> %s|%s|%s|%s", // Sender party name|Sender component name|Sender interface name|Sender interface namespace -> Receiver party name|Receiver component name| Receiver interface name|Receiver interface namespace
            StringUtils.defaultIfEmpty(afd.getSenderParty(), ""),
            StringUtils.defaultIfEmpty(afd.getSenderName(), ""),
            StringUtils.defaultIfEmpty(afd.getSenderInterfaceName(), ""),
            StringUtils.defaultIfEmpty(afd.getSenderInterfaceNamespace(), ""),
            StringUtils.defaultIfEmpty(afd.getReceiverParty(), ""),
            StringUtils.defaultIfEmpty(afd.getReceiverName(), ""),
            StringUtils.defaultIfEmpty(afd.getReceiverInterfaceName(), ""),
            StringUtils.defaultIfEmpty(afd.getReceiverInterfaceNamespace(), "")
        );
    }
}
