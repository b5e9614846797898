package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.HibernateDeviceDao;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import org.springframework.stereotype.Service;

/**
 * The device licence: how many enabled networked devices the installation may poll. This tree
 * holds no licence and no licence store, so the licensed count is zero and every request for
 * another licensed device is refused.
 */
@Service
public class LicenseService {

    private final HibernateDeviceDao hibernateDeviceDao;

    public LicenseService(HibernateDeviceDao hibernateDeviceDao) {
        this.hibernateDeviceDao = hibernateDeviceDao;
    }

    /** The number of devices the installed licence allows: none, as no licence is installed. */
    long getLicensedDeviceCount() {
        return 0;
    }

    /** Refuses when enabling one more networked device would exceed the licence. */
    public void validateDeviceLicenseAvailable() {
        long used = HibernateTransactionManager.executeAndReturn(hibernateDeviceDao::getEnabledNetworkedDeviceCount);
        if (used + 1 > getLicensedDeviceCount()) {
            throw new InvalidParameterException(MessageKeys.DEVICE_LICENSE_LIMIT_EXCEEDED);
        }
    }
}
