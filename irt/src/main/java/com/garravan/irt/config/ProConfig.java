/*
 * Registers client beans for a set of remote services, but only when all three listed classes can
 * be loaded. The transport service client is built from the object access client created here, a
 * ProSimpleQueryClient bean taken from the context and a lookup period in months.
 */
package com.garravan.irt.config;

import com.garravan.irt.pro.ejbclient.ChangeListMgmtBeanClient;
import com.garravan.irt.pro.ejbclient.ObjectAccessBeanClient;
import com.garravan.irt.pro.ejbclient.TransportServiceBeanClient;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;
import com.sap.aii.ib.sbeans.clmgmt.ChangeListMgmtHome;
import com.sap.aii.utilxi.misc.api.ResourceException;
import com.sap.guid.IGUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass({
    //PI libraries wil be added only in case they present in classpath
    ChangeListMgmtHome.class,
    IGUID.class,
    ResourceException.class
})
public class ProConfig {

    @Bean
    public ChangeListMgmtBeanClient changeListMgmtBeanClient() {
        return new ChangeListMgmtBeanClient();
    }

    @Bean
    public ObjectAccessBeanClient objectAccessBeanClient() {
        return new ObjectAccessBeanClient();
    }

    // Spring passes in the object access client from this class. The lookup period defaults to 3
    // when the property is unset, and a value that is not an integer fails bean creation and so
    // startup.
    @Bean
    public TransportServiceBeanClient transportServiceBeanClient(
                                                                 ObjectAccessBeanClient objectAccessBeanClient,
                                                                 ProSimpleQueryClient proSimpleQueryClient,
                                                                 @Value("${irt.ctt.max-pro-transports-lookup-period-in-months:3}") int maxTransportsLookupPeriodInMonths
    ) {
        return new TransportServiceBeanClient(objectAccessBeanClient, proSimpleQueryClient, maxTransportsLookupPeriodInMonths);
    }
}
