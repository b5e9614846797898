/*
 * Rewrites the rfclookup function bricks of a message mapping and produces one Groovy lookup
 * script for them. processRfcBrickElements walks each matching brick. It renames the brick to a
 * numbered custom function that points at a script named after the mapping plus "Lookup", detaches
 * its rfcTempl template and replaces its param bindings with a single context param. The collected
 * template data either becomes a generated script or gives way to a matching script from the
 * shared artifact registry. In both cases a libstorage entry referencing the script is added to
 * the project element. withSharedArtifactRegistry is optional and takes effect only if it is
 * called before processing.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.ScriptOutput;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;
import com.garravan.irt.devops.pitocpimigration.utils.XmlJdom2Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdom2.Element;
import org.jdom2.Namespace;

@RequiredArgsConstructor
public class RfcParser {

    /**
     * Mapping tool element whose namespace and prefix are used in every XPath and every created
     * element; its tree is searched for rfclookup bricks.
     */
    private final Element mappingToolElement;

    /**
     * Project element that receives the libstorage entry for the lookup script; it must already
     * hold a libstorage child in the same namespace.
     */
    private final Element mappingToolProjectElement;

    /**
     * The lookup script is named after this value with a "Lookup" suffix, e.g. "MM_Order" gives
     * "MM_OrderLookup".
     */
    private final String mappingName;

    /**
     * Stays null until withSharedArtifactRegistry is called; while null, the lookup script is
     * always generated.
     */
    private SharedArtifactRegistry sharedArtifactRegistry;

    /**
     * Owner object name used when matching the lookup script in the registry.
     */
    private String piMessageMappingName;

    /**
     * Fluent setter returning this, so it can be chained after the constructor and before
     * processRfcBrickElements.
     */
    public RfcParser withSharedArtifactRegistry(SharedArtifactRegistry sharedArtifactRegistry, String piMessageMappingName) {
        this.sharedArtifactRegistry = sharedArtifactRegistry;
        this.piMessageMappingName = piMessageMappingName;
        return this;
    }

    /**
     * Mutates the mapping tree in place. When at least one rfclookup brick is found, it puts one
     * script keyed by the lookup script name into userDefinedFunctionsGroovyScripts, replacing any
     * earlier entry under that key. With no matching bricks, neither the tree nor the map changes.
     */
    public void processRfcBrickElements(Map<String, ScriptOutput> userDefinedFunctionsGroovyScripts) {
        Namespace ns = mappingToolElement.getNamespace();
        String nsPrefix = ns.getPrefix();

        String lookupScriptName = String.format("%sLookup", mappingName);
        // Counts how many bricks have used each fetched function name so far; this count drives
        // the numeric suffix of the custom names.
        Map<String, Integer> functionNameToCount = new HashMap<>();
        List<RfcGroovyScriptData> rfcGroovyScriptDataList = new ArrayList<>();
        // The leading // searches the whole tree from its root, not only below mappingToolElement,
        // and matches only Func bricks whose fname is rfclookup.
        XmlJdom2Utils.getElementsByXPath(
                mappingToolElement,
                String.format(
                        "//%1$s:brick[@type='Func' and @fname='%2$s']", nsPrefix, "rfclookup"
                ),
                ns
        ).forEach(
                brickElement -> {
                    // Points the brick at the shared lookup script in place of its original
                    // function library.
                    brickElement.setAttribute("fns", lookupScriptName);
                    String fetchedName = fetchFunctionName(brickElement, ns);
                    // The first use of a name yields 0, which the pre-increment turns into 1
                    // before it is stored back. E.g. two bricks calling BAPI_A and one calling
                    // BAPI_B become custom_BAPI_A_1, custom_BAPI_A_2 and custom_BAPI_B_1, so each
                    // function name in the script is unique.
                    Integer functionsNameNumber = functionNameToCount.computeIfAbsent(fetchedName, k -> 0);
                    String customFunctionName = String.format("custom_%s_%d", fetchedName, ++functionsNameNumber);
                    functionNameToCount.put(fetchedName, functionsNameNumber);
                    brickElement.setAttribute("fname", customFunctionName);

                    RfcGroovyScriptData rfcGroovyScriptData = new RfcGroovyScriptData();
                    rfcGroovyScriptData.setName(customFunctionName);
                    // The template may sit anywhere below the brick; a brick without one stops the
                    // whole run with an IllegalArgumentException.
                    Element rfcTemplElement = XmlJdom2Utils.getSingleElementByXPath(
                            brickElement,
                            String.format(".//%s:rfcTempl", nsPrefix),
                            ns
                    ).orElseThrow(
                            () -> new IllegalArgumentException(
                                    String.format(
                                            "Can't find rfcTempl element in %s",
                                            XmlJdom2Utils.xmlElementToStringSuppressingIOException(brickElement)
                                    )
                            )
                    );
                    // Detaching removes the template from the mapping, so it survives only as
                    // serialized text inside the script data.
                    rfcTemplElement.detach();
                    // Unlike the template, bindings must be a direct child of the brick.
                    Element bindings = XmlJdom2Utils.getSingleElementByXPath(
                            brickElement,
                            String.format("%s:bindings", nsPrefix),
                            ns
                    ).orElseThrow(
                            () -> new IllegalArgumentException(
                                    String.format(
                                            "Can't find bindings element in %s",
                                            XmlJdom2Utils.xmlElementToStringSuppressingIOException(brickElement)
                                    )
                            )
                    );
                    // Every original direct param child is removed; a single context param is
                    // added back after the script data is collected.
                    for (Element paramElement : XmlJdom2Utils.getElementsByXPath(bindings, String.format("%s:param", nsPrefix), ns)) {
                        paramElement.detach();
                    }

                    String rfcTemplElementText = fetchRfcTemplElementAsText(rfcTemplElement);
                    rfcGroovyScriptData.setRfcTemplateElement(rfcTemplElementText);
                    // Missing ins or outs attributes count as 0; a non-numeric value throws
                    // NumberFormatException and aborts processing.
                    rfcGroovyScriptData.setInputParamsNumber(Integer.parseInt(brickElement.getAttributeValue("ins", "0")));
                    rfcGroovyScriptData.setOutputParamsNumber(Integer.parseInt(brickElement.getAttributeValue("outs", "0")));
                    rfcGroovyScriptDataList.add(rfcGroovyScriptData);

                    // After this step the bindings hold exactly one param child, named context,
                    // with an empty value child.
                    bindings.addContent(
                            new Element("param", ns)
                                    .setAttribute("name", "context")
                                    .setContent(new Element("value", ns))
                    );
                }
        );

        // When no rfclookup brick was found, nothing more is written and the project gets no
        // libstorage entry.
        if (CollectionUtils.isNotEmpty(rfcGroovyScriptDataList)) {
            // The libstorage entry is added whether the script comes from the registry or is
            // generated.
            addScriptToLibstorage(mappingToolProjectElement, ns, lookupScriptName);
            byte[] sharedLookupScriptPayload = getLookupScriptPayloadFromSharedArtifactRegistry(lookupScriptName);
            // A registry match is used verbatim, decoded as UTF-8, and the collected template data
            // is discarded.
            if (sharedLookupScriptPayload != null) {
                ScriptOutput scriptOutput = new ScriptOutput(
                        lookupScriptName,
                        new String(sharedLookupScriptPayload, StandardCharsets.UTF_8)
                );
                userDefinedFunctionsGroovyScripts.put(lookupScriptName, scriptOutput);
            } else {
                // The generated script holds one import line, a blank line, then each brick's
                // function in the order the bricks were found.
                StringBuilder scriptContentAsGroovyBuilder = new StringBuilder("import com.sap.it.api.mapping.*;\n\n");
                for (RfcGroovyScriptData rfcGroovyScriptData : rfcGroovyScriptDataList) {
                    scriptContentAsGroovyBuilder.append(rfcGroovyScriptData.buildFunction());
                }

                ScriptOutput scriptOutput = new ScriptOutput(mappingName, scriptContentAsGroovyBuilder.toString(), null);
                userDefinedFunctionsGroovyScripts.put(lookupScriptName, scriptOutput);
            }
        }
    }

    /**
     * Prefers the text of the first elem under a key with typeID rfc. Failing that, it takes the
     * local name of the first child element of request/payload. When neither exists, it throws
     * IllegalArgumentException.
     */
    private String fetchFunctionName(Element brickElement, Namespace ns) {
        String functionName;
        Element element = XmlJdom2Utils.getSingleElementByXPath(
                brickElement,
                String.format(".//%1$s:key[@typeID='rfc']/%1$s:elem[1]", ns.getPrefix()),
                ns
        ).orElse(null);
        if (element != null) {
            functionName = element.getValue();
        } else {
            element = XmlJdom2Utils.getSingleElementByXPath(
                    brickElement,
                    String.format(".//%1$s:request/%1$s:payload/*[1]", ns.getPrefix()),
                    ns
            ).orElseThrow(
                    () -> new IllegalArgumentException(
                            String.format(
                                    "Can't fetch function name from %s",
                                    XmlJdom2Utils.xmlElementToStringSuppressingIOException(brickElement)
                            )
                    )
            );
            // getName returns the local name without prefix, e.g. a payload child rfc:BAPI_X
            // yields BAPI_X.
            functionName = element.getName();
        }
        return functionName;
    }

    /**
     * Before serializing, a prefixed template namespace is passed to XmlJdom2Utils together with
     * an unprefixed namespace of the same URI; a template with a blank prefix is serialized as is.
     */
    private String fetchRfcTemplElementAsText(Element rfcTemplElement) {
        Namespace rfcTemplElementNamespace = rfcTemplElement.getNamespace();
        if (StringUtils.isNotBlank(rfcTemplElementNamespace.getPrefix())) {
            XmlJdom2Utils.updateRootNsPrefixRecursively(
                    rfcTemplElement,
                    rfcTemplElementNamespace,
                    Namespace.getNamespace("", rfcTemplElementNamespace.getURI())
            );
        }
        return XmlJdom2Utils.xmlElementToStringSuppressingIOException(rfcTemplElement);
    }

    /**
     * Builds an entry named after the script whose nested gsh key lists two elem texts, e.g.
     * MM_OrderLookup yields MM_OrderLookup.groovy and src/main/resources/script.
     */
    private void addScriptToLibstorage(Element mappingToolProjectElement, Namespace ns, String lookupScriptName) {
        // Precondition: a libstorage child exists in namespace ns, since getChild returns null
        // otherwise.
        Element libstorage = mappingToolProjectElement.getChild("libstorage", ns);
        libstorage.addContent(
                new Element("entry", ns)
                        .setAttribute("name", lookupScriptName)
                        .addContent(
                                new Element("libref", ns)
                                        .addContent(
                                                new Element("ref", ns)
                                                        .setAttribute("pos", "1")
                                                        .setAttribute("role", "UsedFuncLib")
                                                        .addContent(
                                                                new Element("key", ns)
                                                                        .addContent(
                                                                                new Element("key", ns)
                                                                                        .setAttribute("typeID", "gsh")
                                                                                        .setAttribute("version", "1.1")
                                                                                        .addContent(
                                                                                                new Element("elem", ns)
                                                                                                        .setText(lookupScriptName + ".groovy")
                                                                                        )
                                                                                        .addContent(
                                                                                                new Element("elem", ns)
                                                                                                        .setText("src/main/resources/script")
                                                                                        )
                                                                        )
                                                        )
                                        )
                        )
        );
    }

    /**
     * Returns null when no registry was supplied. Otherwise it returns what the registry matches
     * for the script file name as a SCRIPT owned by the message mapping; the caller treats null as
     * the signal to generate the script.
     */
    private byte[] getLookupScriptPayloadFromSharedArtifactRegistry(String lookupScriptName) {
        if (sharedArtifactRegistry == null) {
            return null;
        }
        return sharedArtifactRegistry.matchWithSharedArtifact(
                String.format("%s.groovy", lookupScriptName),
                TrackedObjectType.SCRIPT,
                piMessageMappingName,
                TrackedObjectType.MESSAGE_MAPPING
        );
    }
}
