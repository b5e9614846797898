/*
 * Loads adapter metadata for one adapter type from an XML file in a configured folder, unmarshals
 * it with JAXB over a StAX reader and caches the result per type. getForType first returns a
 * cached entry. Otherwise it validates the folder and file, reads and parses the file, and wraps
 * the content in PiAdapterMetadata before caching it. Validation errors surface directly as
 * AdapterMetadataParsingException, and any parsing failure is wrapped in one; failures are not
 * cached, so the next call retries.
 */
package com.garravan.irt.devops.transport.pro.adaptermetadata;

import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.devops.transport.pro.adaptermetadata.dto.AdapterTypeMetaDataType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class PiAdapterMetadataParser {

    /**
     * Entries are only added and never removed, so a file that changes on disk is not read again
     * for the lifetime of this instance.
     */
    private final Map<AdapterType, PiAdapterMetadata> parsedMetadataCache = new ConcurrentHashMap<>();

    private final String pathToAdapterMetadataFiles;

    /**
     * Defaults to an empty string when the property is absent; the check below treats an empty
     * value as unset.
     */
    public PiAdapterMetadataParser(@Value("${irt.config.pi-adapter-metadata-files:}") String pathToAdapterMetadataFiles) {
        this.pathToAdapterMetadataFiles = pathToAdapterMetadataFiles;
    }

    public PiAdapterMetadata getForType(AdapterType adapterType) {
        log.debug("#getForType(AdapterType adapterType): {}", adapterType);
        if (parsedMetadataCache.containsKey(adapterType)) {
            return parsedMetadataCache.get(adapterType);
        }
        // Called outside the try so that its own AdapterMetadataParsingException propagates
        // unwrapped, without the parsing prefix.
        Path adapterMetadataFilePath = validateMetadataFileExistence(adapterType);
        try {
            PiAdapterMetadata adapterMetadata = new PiAdapterMetadata(adapterType, adapterMetadataFilePath, readAdapterMetadataFromFile(adapterMetadataFilePath));
            parsedMetadataCache.put(
                    adapterType,
                    adapterMetadata
            );
            return adapterMetadata;
        } catch (Exception ex) {
            throw new AdapterMetadataParsingException(
                    String.format(
                            "Couldn't parse adapter metadata of type %s: %s",
                            adapterType,
                            ex.getMessage()
                    ),
                    ex
            );
        }
    }

    private AdapterTypeMetaDataType readAdapterMetadataFromFile(Path adapterMetadataFilePath) throws IOException, JAXBException, XMLStreamException {
        // The whole file is read into memory first and then fed to the stream reader.
        byte[] adapterMetadataFileXml = IOUtils.toByteArray(adapterMetadataFilePath.toUri());
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        // external entities are not resolved
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(new ByteArrayInputStream(adapterMetadataFileXml));
        // A fresh JAXBContext is built on each uncached load; unmarshalling with a declared type
        // yields a JAXBElement whose value is the document root.
        return JAXBContext.newInstance(AdapterTypeMetaDataType.class).createUnmarshaller()
                .unmarshal(
                        xmlStreamReader,
                        AdapterTypeMetaDataType.class
                ).getValue();
    }

    private Path validateMetadataFileExistence(AdapterType adapterType) {
        if (pathToAdapterMetadataFiles == null || pathToAdapterMetadataFiles.isEmpty()) {
            throw new AdapterMetadataParsingException(
                    "Adapter metadata payloads folder is not configured. Add bootstrap parameter irt.config.pi-adapter-metadata-files"
            );
        }
        Path adapterMetadataFilesFolderPath;
        try {
            // Paths.get throws InvalidPathException for strings the file system cannot express;
            // that exception is converted here without keeping the cause.
            adapterMetadataFilesFolderPath = Paths.get(pathToAdapterMetadataFiles);
        } catch (Exception ex) {
            throw new AdapterMetadataParsingException(
                    String.format(
                            "Adapter metadata payloads folder configured wrongly. Configured value: %s is not a path",
                            pathToAdapterMetadataFiles
                    )
            );
        }
        // The folder is checked first so that a wrong folder and a missing per-type file give
        // different messages.
        if (!adapterMetadataFilesFolderPath.toFile().exists()) {
            throw new AdapterMetadataParsingException(
                    String.format(
                            "Adapter metadata payloads folder configured but doesn't exist. Configured value: %s. Provide correct value in bootstrap parameter irt.config.pi-adapter-metadata-files",
                            pathToAdapterMetadataFiles
                    )
            );
        }
        // The file name is the type's title plus .xml, so a title X gives X.xml inside the folder,
        // while the error below reports the enum constant name.
        Path adapterMetadataPayloadPath = Paths.get(pathToAdapterMetadataFiles, adapterType.getTitle() + ".xml");
        if (!adapterMetadataPayloadPath.toFile().exists()) {
            throw new AdapterMetadataParsingException(
                    String.format(
                            "Adapter metadata payload for adapter type %s wasn't found by file path %s",
                            adapterType.name(),
                            adapterMetadataPayloadPath
                    )
            );
        }
        return adapterMetadataPayloadPath;
    }
}
