/*
 * Builds the Spring singletons that compare and print differences for EDI, XML, JSON, text and
 * binary content, and hands one of each kind to a DiffHelper bean. Most comparators and printers
 * are plain no-argument instances. The XML and JSON pairs point at each other, so their methods
 * create one object, fetch the other and join them with setters, since neither can be built first.
 * Calls between @Bean methods in a proxied @Configuration class return the container's singleton,
 * so the objects these setters change are the same ones injected into DiffHelper. XML printers and
 * DiffHelper are all told to ignore namespaces.
 */
package com.garravan.irt.config;

import com.garravan.diff.core.DiffHelper;
import com.garravan.diff.core.comparator.edi.EdiCollectionComparator;
import com.garravan.diff.core.comparator.edi.EdiInterchangeComparator;
import com.garravan.diff.core.comparator.edi.EdiSegmentComparator;
import com.garravan.diff.core.comparator.hex.BinaryDefaultComparator;
import com.garravan.diff.core.comparator.json.JsonCollectionComparator;
import com.garravan.diff.core.comparator.json.JsonObjectComparator;
import com.garravan.diff.core.comparator.text.TextDefaultComparator;
import com.garravan.diff.core.comparator.xml.XMLChildComparator;
import com.garravan.diff.core.comparator.xml.XMLCollectionComparator;
import com.garravan.diff.core.comparator.xml.XMLDefaultComparator;
import com.garravan.diff.core.printer.edi.EdiCollectionDiffPrinter;
import com.garravan.diff.core.printer.hex.BinaryDefaultDiffPrinter;
import com.garravan.diff.core.printer.json.JsonCollectionDiffPrinter;
import com.garravan.diff.core.printer.json.JsonDefaultDiffPrinter;
import com.garravan.diff.core.printer.json.JsonObjectDiffPrinter;
import com.garravan.diff.core.printer.text.TextDefaultDiffPrinter;
import com.garravan.diff.core.printer.xml.XMLChildDiffPrinter;
import com.garravan.diff.core.printer.xml.XMLDefaultDiffPrinter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DiffConfig {

    @Bean
    public EdiSegmentComparator ediSegmentComparator() {
        return new EdiSegmentComparator();
    }

    /**
     * Receives the container's EdiSegmentComparator singleton, which is also handed to the
     * interchange comparator below, so both layers share one segment comparator.
     */
    @Bean
    @Autowired
    public EdiCollectionComparator ediCollectionComparator(EdiSegmentComparator ediSegmentComparator) {
        return new EdiCollectionComparator(ediSegmentComparator);
    }

    /**
     * DiffHelper gets the EDI comparators only through this object, so the collection and segment
     * comparators reach it by way of these two constructor arguments.
     */
    @Bean
    @Autowired
    public EdiInterchangeComparator ediInterchangeComparator(EdiCollectionComparator ediCollectionComparator,
                                                             EdiSegmentComparator ediSegmentComparator) {
        return new EdiInterchangeComparator(ediCollectionComparator, ediSegmentComparator);
    }

    /**
     * The bean name comes from the method name and differs from the diffHelper parameter
     * textDefaultComparator. Injection there is by type, so the name does not matter while this is
     * the only TextDefaultComparator bean.
     */
    @Bean
    public TextDefaultComparator textCollectionComparator() {
        return new TextDefaultComparator();
    }

    @Bean
    public BinaryDefaultComparator binaryCollectionComparator() {
        return new BinaryDefaultComparator();
    }

    @Bean
    public XMLDefaultComparator xmlDefaultComparator() {
        return new XMLDefaultComparator();
    }

    @Bean
    public XMLChildComparator xmlChildComparator() {
        return new XMLChildComparator();
    }

    @Bean
    @Autowired
    public XMLCollectionComparator xmlCollectionComparator(XMLDefaultComparator xmlDefaultComparator) {
        // Through the configuration proxy this call returns the XMLChildComparator singleton
        // rather than a new object. As a result, the setters below also wire the instance passed
        // to diffHelper, which receives the child comparator directly.
        XMLChildComparator xmlChildComparator = xmlChildComparator();
        XMLCollectionComparator xmlCollectionComparator = new XMLCollectionComparator();

        // Child and collection comparators refer to each other, so both exist before either is
        // linked. Each also gets the same XMLDefaultComparator bean.
        xmlChildComparator.setXmlDefaultComparator(xmlDefaultComparator);
        xmlChildComparator.setXmlCollectionComparator(xmlCollectionComparator);
        xmlCollectionComparator.setXmlChildComparator(xmlChildComparator);
        xmlCollectionComparator.setXmlDefaultComparator(xmlDefaultComparator);
        return xmlCollectionComparator;
    }

    @Bean
    public JsonObjectComparator jsonObjectComparator() {
        return new JsonObjectComparator();
    }

    @Bean
    public JsonCollectionComparator jsonCollectionComparator() {
        // Returns the JsonObjectComparator singleton, the same object diffHelper receives, so the
        // cross-links set here are visible there.
        JsonObjectComparator jsonObjectComparator = jsonObjectComparator();
        JsonCollectionComparator jsonCollectionComparator = new JsonCollectionComparator();

        jsonObjectComparator.setJsonCollectionComparator(jsonCollectionComparator);
        // Closes the cycle: the collection comparator is handed the object comparator that was
        // just pointed back at it.
        jsonCollectionComparator.setJsonCollectionComparator(jsonObjectComparator);
        return jsonCollectionComparator;
    }

    @Bean
    public JsonDefaultDiffPrinter jsonDefaultDiffPrinter() {
        return new JsonDefaultDiffPrinter();
    }

    @Bean
    public JsonObjectDiffPrinter jsonObjectDiffPrinter() {
        return new JsonObjectDiffPrinter();
    }

    /**
     * Object and collection printers reference each other and share one JsonDefaultDiffPrinter.
     * That default printer reaches DiffHelper only through these two objects.
     */
    @Bean
    @Autowired
    public JsonCollectionDiffPrinter jsonCollectionDiffPrinter(JsonDefaultDiffPrinter jsonDefaultDiffPrinter) {
        JsonObjectDiffPrinter jsonObjectDiffPrinter = jsonObjectDiffPrinter();
        JsonCollectionDiffPrinter jsonCollectionDiffPrinter = new JsonCollectionDiffPrinter();

        jsonCollectionDiffPrinter.setJsonDefaultDiffPrinter(jsonDefaultDiffPrinter);
        jsonCollectionDiffPrinter.setJsonObjectDiffPrinter(jsonObjectDiffPrinter);
        jsonObjectDiffPrinter.setJsonDefaultDiffPrinter(jsonDefaultDiffPrinter);
        jsonObjectDiffPrinter.setJsonCollectionDiffPrinter(jsonCollectionDiffPrinter);
        return jsonCollectionDiffPrinter;
    }

    /**
     * Every XML printer in this file ignores namespaces, so elements that differ only in namespace
     * are not reported by these printers.
     */
    @Bean
    public XMLDefaultDiffPrinter xmlDefaultDiffPrinter() {
        XMLDefaultDiffPrinter xmlDefaultDiffPrinter = new XMLDefaultDiffPrinter();
        xmlDefaultDiffPrinter.setIgnoreNamespaces(true);
        return xmlDefaultDiffPrinter;
    }

    /**
     * The child printer wraps the default printer passed to its constructor. It sets its own
     * ignore-namespaces flag as well.
     */
    @Bean
    @Autowired
    public XMLChildDiffPrinter xmlChildDiffPrinter(XMLDefaultDiffPrinter xmlDefaultDiffPrinter) {
        XMLChildDiffPrinter xmlChildDiffPrinter = new XMLChildDiffPrinter(xmlDefaultDiffPrinter);
        xmlChildDiffPrinter.setIgnoreNamespaces(true);
        return xmlChildDiffPrinter;
    }

    @Bean
    public EdiCollectionDiffPrinter ediCollectionDiffPrinter() {
        return new EdiCollectionDiffPrinter();
    }

    @Bean
    public TextDefaultDiffPrinter textCollectionDiffPrinter() {
        return new TextDefaultDiffPrinter();
    }

    @Bean
    public BinaryDefaultDiffPrinter binaryCollectionDiffPrinter() {
        return new BinaryDefaultDiffPrinter();
    }

    @Bean
    @Autowired
    public DiffHelper diffHelper(XMLDefaultComparator xmlDefaultComparator,
                                 EdiInterchangeComparator ediInterchangeComparator,
                                 TextDefaultComparator textDefaultComparator,
                                 BinaryDefaultComparator binaryDefaultComparator,
                                 JsonObjectComparator jsonObjectComparator,
                                 JsonCollectionComparator jsonCollectionComparator,
                                 XMLChildComparator xmlChildComparator,
                                 TextDefaultDiffPrinter textDefaultDiffPrinter,
                                 EdiCollectionDiffPrinter ediCollectionDiffPrinter,
                                 XMLChildDiffPrinter xmlChildDiffPrinter,
                                 BinaryDefaultDiffPrinter binaryDefaultDiffPrinter,
                                 JsonObjectDiffPrinter jsonObjectDiffPrinter,
                                 JsonCollectionDiffPrinter jsonCollectionDiffPrinter) {
        // The constructor is positional and its argument order differs from this method's
        // parameter order. Keep each argument in the slot DiffHelper expects when adding or
        // removing one.
        DiffHelper diffHelper = new DiffHelper(xmlDefaultComparator, xmlChildComparator, jsonObjectComparator, jsonCollectionComparator, textDefaultComparator, ediInterchangeComparator, binaryDefaultComparator,
            xmlChildDiffPrinter, textDefaultDiffPrinter, ediCollectionDiffPrinter, binaryDefaultDiffPrinter,  jsonObjectDiffPrinter,
            jsonCollectionDiffPrinter);
        // Applies namespace ignoring at the helper level too, alongside the two XML printers.
        diffHelper.setIgnoreNamespaces(true);
        return diffHelper;
    }
}
