package com.garravan.irt.pro.ejbclient;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.pro.ejbclient.dto.ProTransport;
import com.garravan.irt.pro.exception.RemoteEjbAccessException;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;
import com.sap.aii.ib.core.transport.api.results.ExportResult;
import com.sap.aii.ib.core.transport.api.results.ImportResult;
import com.sap.aii.ib.core.transport.api.transportInfo.TpInformation;
import com.sap.aii.ib.sbeans.transport.TransportServiceHome;
import com.sap.aii.ib.sbeans.transport.TransportServiceRemote;
import com.sap.guid.GUID;
import com.sap.guid.IGUID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Client of the transport service bean of a PI/PO system: the file and CTS transports of the
 * Integration Directory and the Enterprise Services Repository with the objects they carry, and
 * the export and import of transport files. Each call opens its own JNDI context on the agent,
 * logs in to the registry and closes the context again; any failure on the way comes out as a
 * RemoteEjbAccessException.
 */
public class TransportServiceBeanClient extends AbstractEjbClient {

    private static final String DIRECTORY_BEAN = "sap.com/com.sap.xi.directory/TransportServiceBean";
    private static final String REPOSITORY_BEAN = "sap.com/com.sap.xi.repository/TransportServiceBean";

    private final ObjectAccessBeanClient objectAccessBeanClient;
    private final ProSimpleQueryClient proSimpleQueryClient;
    private final int maxTransportsLookupPeriodInMonths;

    public TransportServiceBeanClient(ObjectAccessBeanClient objectAccessBeanClient,
                                      ProSimpleQueryClient proSimpleQueryClient,
                                      int maxTransportsLookupPeriodInMonths) {
        this.objectAccessBeanClient = objectAccessBeanClient;
        this.proSimpleQueryClient = proSimpleQueryClient;
        this.maxTransportsLookupPeriodInMonths = maxTransportsLookupPeriodInMonths;
    }

    /**
     * The transports of the registry exported or imported between the two dates, each with the
     * objects it carries. The lookup never reaches further back than the configured number of
     * months before the end date, and starts there when no start date is given.
     */
    public List<ProTransport> getTransportRequestItems(RegistryType registryType, Date from, Date to, Agent agent) {
        Date earliestFrom = DateUtils.addMonths(to, -maxTransportsLookupPeriodInMonths);
        Date lookupFrom = from == null || from.before(earliestFrom) ? earliestFrom : from;
        return call(registryType, agent, bean -> {
            List<ProTransport> proTransports = new ArrayList<>();
            for (TpInformation transportInformation : asList(bean.getTransports(lookupFrom, to))) {
                proTransports.add(new ProTransport(
                    transportInformation,
                    registryType,
                    asList(bean.getTransportedObjects(transportInformation.getTransportId()))
                ));
            }
            return proTransports;
        });
    }

    /**
     * The transport of the registry with this id and the objects it carries, or null when the
     * registry has no such transport.
     */
    public ProTransport getTransportRequestItemById(String transportId, RegistryType registryType, Agent agent) {
        return call(registryType, agent, bean -> {
            IGUID transportGuid = GUID.parseGUID(transportId);
            TpInformation transportInformation = bean.getTransport(transportGuid);
            if (transportInformation == null) {
                return null;
            }
            return new ProTransport(transportInformation, registryType, asList(bean.getTransportedObjects(transportGuid)));
        });
    }

    /**
     * The file transport with this id, looked up in the Integration Directory and then in the
     * Repository, or null when neither has it.
     */
    public ProTransport getFileTransportById(String transportId, Agent agent) {
        for (RegistryType registryType : Arrays.asList(RegistryType.INTEGRATION_DIRECTORY, RegistryType.REPOSITORY)) {
            ProTransport proTransport = getTransportRequestItemById(transportId, registryType, agent);
            if (proTransport != null) {
                return proTransport;
            }
        }
        return null;
    }

    /**
     * Exports the tracked objects of the Repository into one transport file. All of them must
     * belong to the same software component version, because one export covers one.
     */
    public ExportResult exportRepositoryXiObjectsByTrackedObjectsHavingUnifiedSoftwareComponentId(Agent agent, List<TrackedObject> trackedObjects) {
        Set<String> swcIds = trackedObjects.stream().map(TrackedObject::getSwcId).collect(Collectors.toSet());
        if (swcIds.size() != 1 || swcIds.contains(null)) {
            throw new IllegalArgumentException(String.format("Objects of one software component version are expected, but found: %s", swcIds));
        }
        return call(RegistryType.REPOSITORY, agent, bean -> {
            IGUID[] objectIds = new IGUID[trackedObjects.size()];
            for (int i = 0; i < objectIds.length; i++) {
                objectIds[i] = GUID.parseGUID(trackedObjects.get(i).getExternalId());
            }
            return bean.exportObjects(GUID.parseGUID(swcIds.iterator().next()), objectIds);
        });
    }

    /**
     * Exports the Integration Directory folders of these names into one transport file.
     */
    public ExportResult exportIntegrationDirectoryFolders(Agent agent, List<String> folderNames) {
        return call(RegistryType.INTEGRATION_DIRECTORY, agent, bean -> bean.exportFolders(folderNames.toArray(new String[0])));
    }

    /**
     * Imports a transport file into the registry; with activate, the change list that the import
     * creates is activated at once, otherwise it stays open.
     */
    public ImportResult importXiObjects(byte[] exportFile, RegistryType registryType, Agent agent, boolean activate) {
        return call(registryType, agent, bean -> bean.importFile(exportFile, activate));
    }

    private static <T> List<T> asList(T[] array) {
        return array != null ? new ArrayList<>(Arrays.asList(array)) : new ArrayList<>();
    }

    private <T> T call(RegistryType registryType, Agent agent, BeanCall<T> beanCall) {
        InitialContext context = null;
        try {
            context = getInitialContext(agent);
            String beanName;
            if (RegistryType.INTEGRATION_DIRECTORY.equals(registryType)) {
                getSessionForIntegrationDirectoryEjbInterfaces(context);
                beanName = DIRECTORY_BEAN;
            } else if (RegistryType.REPOSITORY.equals(registryType)) {
                getSessionForEnterpriseServiceRepositoryEjbInterfaces(context);
                beanName = REPOSITORY_BEAN;
            } else {
                throw new IllegalArgumentException("Transports exist only in the Integration Directory and the Repository, not in " + registryType);
            }
            TransportServiceRemote bean = ((TransportServiceHome) context.lookup(beanName)).create();
            return beanCall.apply(bean);
        } catch (Exception ex) {
            throw new RemoteEjbAccessException(
                String.format("Call of the transport service bean of %s failed: %s", agent.getSystemId(), ex.getMessage()), ex
            );
        } finally {
            if (context != null) {
                try {
                    context.close();
                } catch (NamingException ignored) {
                    // the context is dropped anyway
                }
            }
        }
    }

    @FunctionalInterface
    private interface BeanCall<T> {
        T apply(TransportServiceRemote bean) throws Exception;
    }
}
