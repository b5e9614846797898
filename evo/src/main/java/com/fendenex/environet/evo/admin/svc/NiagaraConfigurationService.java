/*
 * Validates and saves the Niagara SNMP trap settings and the trap sender, and reads both back.
 * Each update method first runs a private validator that throws InvalidParameterException with a
 * message key. Only after that does it hand the DTO to the DAO, so a rejected DTO is never
 * written. Reads go straight to the DAO, and the constructor-injected DAO is the only state the
 * class holds.
 */
package com.fendenex.environet.evo.admin.svc;

import static com.fendenex.common.util.StringUtils.isNullOrBlank;
import static com.fendenex.environet.evo.locale.svc.MessageKeys.SNMP_V3_INVALID_AUTHENTICATION;
import static com.fendenex.environet.evo.locale.svc.MessageKeys.SNMP_V3_INVALID_AUTH_PASSWORD;
import static com.fendenex.environet.evo.locale.svc.MessageKeys.SNMP_V3_INVALID_PRIVACY;
import static com.fendenex.environet.evo.locale.svc.MessageKeys.SNMP_V3_INVALID_PRIVACY_PASSWORD;
import static com.fendenex.environet.evo.locale.svc.MessageKeys.SNMP_V3_MISSING_AUTH_PASSWORD;
import static com.fendenex.environet.evo.locale.svc.MessageKeys.SNMP_V3_MISSING_PRIVACY_PASSWORD;
import static com.fendenex.environet.evo.locale.svc.MessageKeys.SNMP_V3_MISSING_USERNAME;
import static com.fendenex.environet.evo.locale.svc.MessageKeys.TRAP_INFORM_NOT_AVAILABLE;
import static com.fendenex.environet.evo.locale.svc.MessageKeys.TRAP_MISSING_IP;
import static com.fendenex.environet.evo.locale.svc.MessageKeys.TRAP_MISSING_PORT;
import static com.fendenex.environet.evo.locale.svc.MessageKeys.TRAP_V3_INCOMPATIBLE;

import com.fendenex.common.protocol.snmp.NotificationType;
import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.admin.data.NiagaraConfigurationDao;
import com.fendenex.environet.evo.admin.jaxrs.dto.NiagaraConfigurationDto;
import com.fendenex.environet.evo.admin.jaxrs.dto.TrapSenderDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;

import org.springframework.stereotype.Service;

/**
 * Service for reading and updating the Niagara configuration and its trap sender.
 */

@Service
public class NiagaraConfigurationService {

	/**
	 * The one DAO behind all four public methods; it is assigned once in the constructor and never
	 * replaced.
	 */
	private final NiagaraConfigurationDao niagaraConfigurationDao;

	public NiagaraConfigurationDto getNiagaraConfiguration() {
		return niagaraConfigurationDao.getNiagaraConfiguration();
	}

	/**
	 * The caller gets whatever DTO the DAO update returns, not the argument passed in.
	 */
	public NiagaraConfigurationDto updateNiagaraConfiguration(NiagaraConfigurationDto configurationDto) {
		// throw exception if entity is invalid
		validateNiagaraConfiguration(configurationDto);

		return niagaraConfigurationDao.updateConfiguration(configurationDto);
	}

	public TrapSenderDto getTrapSender() {
		return niagaraConfigurationDao.getTrapSender();
	}

	public TrapSenderDto updateTrapSender(TrapSenderDto trapSender) {
		// throw exception if entity is invalid
		validateTrapSender(trapSender);

		return niagaraConfigurationDao.updateTrapSender(trapSender);
	}

	private void validateNiagaraConfiguration(NiagaraConfigurationDto configurationDto) {
		// Both lookups run up front and are checked below. A null result is accepted only when the
		// source string is null or blank, so a missing protocol passes but an unrecognised name is
		// rejected.
		SnmpV3Authentication snmpV3Authentication = CommonUtils.enumLookup(configurationDto.getTrapsV3AuthProtocol(), SnmpV3Authentication.class);
		SnmpV3Privacy snmpV3Privacy = CommonUtils.enumLookup(configurationDto.getTrapsV3PrivProtocol(), SnmpV3Privacy.class);

		// check that string lookup succeeded (if string was provided)
		if (!isNullOrBlank(configurationDto.getTrapsV3AuthProtocol()) && snmpV3Authentication == null) {
			throw new InvalidParameterException(SNMP_V3_INVALID_AUTHENTICATION, configurationDto.getTrapsV3AuthProtocol());
		}

		if (!isNullOrBlank(configurationDto.getTrapsV3PrivProtocol()) && snmpV3Privacy == null) {
			throw new InvalidParameterException(SNMP_V3_INVALID_PRIVACY, configurationDto.getTrapsV3PrivProtocol());
		}

		// if authentication specified (other than NONE)
		if (snmpV3Authentication != null && snmpV3Authentication != SnmpV3Authentication.NONE) {
			// A real authentication protocol needs a user name even when no password comes with
			// the update.
			String userName = configurationDto.getTrapsV3UserName();

			if (isNullOrBlank(userName)) {
				throw new InvalidParameterException(SNMP_V3_MISSING_USERNAME);
			}

			// if password was supplied
			if (configurationDto.getTrapsV3AuthPassword() != null) {
				// A null password skips these checks entirely. A blank one is reported as missing,
				// and one shorter than 8 characters after trimming is invalid, with 8 passed as
				// the message argument. For example, " abc1234 " trims to 7 characters and fails.
				if (isNullOrBlank(configurationDto.getTrapsV3AuthPassword())) {
					throw new InvalidParameterException(SNMP_V3_MISSING_AUTH_PASSWORD);
				} else if (configurationDto.getTrapsV3AuthPassword().trim().length() < 8) {
					throw new InvalidParameterException(SNMP_V3_INVALID_AUTH_PASSWORD, 8);
				}
			}
		}

		// if privacy specified (other than NONE)
		if (snmpV3Privacy != null && snmpV3Privacy != SnmpV3Privacy.NONE) {
			// check for authentication specified must also be specified (other than NONE)
			if (snmpV3Authentication == null || snmpV3Authentication == SnmpV3Authentication.NONE) {
				// Privacy without a real authentication protocol reuses the authentication error,
				// so the argument here may be the null or blank protocol string.
				throw new InvalidParameterException(SNMP_V3_INVALID_AUTHENTICATION, configurationDto.getTrapsV3AuthProtocol());
			}

			// if password was supplied
			if (configurationDto.getTrapsV3PrivPassword() != null) {
				// This branch is reached only when authentication is set and not NONE. The user
				// name was therefore already required above, and only the privacy password follows
				// the same null, blank and 8-character rules.
				if (StringUtils.isNullOrBlank(configurationDto.getTrapsV3PrivPassword())) {
					throw new InvalidParameterException(SNMP_V3_MISSING_PRIVACY_PASSWORD);
				} else if (configurationDto.getTrapsV3PrivPassword().trim().length() < 8) {
					throw new InvalidParameterException(SNMP_V3_INVALID_PRIVACY_PASSWORD, 8);
				}
			}
		}
	}

	private void validateTrapSender(TrapSenderDto trapSender) {
		// only an enabled trap sender is validated

		if (trapSender.getEnabled()) {
			// A disabled sender is accepted as it is, even with no address or port.
			if (isNullOrBlank(trapSender.getIpAddress())) throw new InvalidParameterException(TRAP_MISSING_IP);
			if (trapSender.getPort() == null) throw new InvalidParameterException(TRAP_MISSING_PORT);
			// Only two pairings are rejected: INFORM with V1, and V1_TRAP with V3. Any other
			// pairing passes, including a null notification type or version.
			if (trapSender.getNotificationType() == NotificationType.INFORM && trapSender.getVersion() == SnmpVersion.V1) {
				throw new InvalidParameterException(TRAP_INFORM_NOT_AVAILABLE);
			}
			if (trapSender.getNotificationType() == NotificationType.V1_TRAP && trapSender.getVersion() == SnmpVersion.V3) {
				throw new InvalidParameterException(TRAP_V3_INCOMPATIBLE);
			}
		}
	}

	/**
	 * Constructs the instance.
	 */
	public NiagaraConfigurationService(final NiagaraConfigurationDao niagaraConfigurationDao) {
		this.niagaraConfigurationDao = niagaraConfigurationDao;
	}
}
