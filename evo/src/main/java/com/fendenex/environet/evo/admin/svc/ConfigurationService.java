/*
 * Keeps the system configuration row in the database, converts it to and from ConfigurationDto,
 * and caches a copy in memory. getConfiguration returns a clone of the cache, or loads the row
 * inside a transaction and caches it. updateConfiguration compares the incoming DTO with the
 * stored entity to decide whether the Scheduler and JobManager must start, stop or restart. It
 * then writes the entity, commits, clears the cache, applies those lifecycle actions and reloads.
 * Cache reads and writes go through synchronized methods that hand out copies, so callers never
 * hold the cached instance.
 */
package com.fendenex.environet.evo.admin.svc;

import com.fendenex.environet.evo.admin.data.HibernateConfigurationDao;
import com.fendenex.environet.evo.admin.data.entity.ConfigurationEntity;
import com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jobbatch.svc.JobManager;
import com.fendenex.environet.evo.jobbatch.svc.JobManagerInitializer;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.scheduling.svc.Scheduler;
import com.fendenex.environet.evo.scheduling.svc.SchedulerInitializer;

import javax.persistence.EntityManager;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class ConfigurationService
{
    private final HibernateConfigurationDao hibernateConfigurationDao;
    @Lazy
    private final JobManagerInitializer jobManagerInitializer;
    @Lazy
    private final SchedulerInitializer schedulerInitializer;
    /**
     * A null value means nothing is cached.
     */
    private ConfigurationDto cachedConfigurationDto;  // clients must only get/set this value using the like-named method, not directly

    /**
     * @return a {@link ConfigurationDto} instance representing the current configuration for the system
     */
    public synchronized ConfigurationDto getConfiguration()
    {
        /*
         * See if we have the configuration data cached first
         */
        ConfigurationDto cachedConfiguration = getCachedConfiguration();
        // A hit is already a private clone, so the caller may modify it without affecting the
        // cache.
        if (cachedConfiguration != null)
        {
            return cachedConfiguration;
        }

        /*
         * No cached copy, so extract the configuration information from the database.
         */
        EntityManager em = null;
        // Stays null when the database has no configuration row, so the method then returns null.
        ConfigurationDto configurationDto = null;

        try
        {
            em = HibernateTransactionManager.startTransaction();

            ConfigurationEntity configurationEntity = hibernateConfigurationDao.get(em);
            if (configurationEntity != null)
            {
                configurationDto = convertToDto(configurationEntity);
            }
            HibernateTransactionManager.commitTransaction(em);
        } catch (Throwable t)
        {
            // Rolls back whatever was opened and rethrows the original failure, which also skips
            // the cache write below.
            HibernateTransactionManager.rollbackTransaction(em);
            throw t;
        }

        /*
         * If we've come here, we must have successfully gotten the data.
         */
        setCachedConfiguration(configurationDto);

        // A missing row is cached as null, which getCachedConfiguration reports as a miss, so each
        // later call queries the database again.
        return configurationDto;
    }

    /**
     * Update the environment configuration
     * <p>If the Job Manager and/or Scheduler have been enabled or disabled,
     * or if their shutdown timeout and/or thread count is changed, adjust the Job Manager or Scheduler accordingly</p>
     * <p>If the admin password has been specified in the {@link ConfigurationDto},
     * then the password is considered set.</p>
     *
     * @param configurationDto the {@link ConfigurationDto} containing the full configuration details for the system
     * @return an updated {@link ConfigurationDto} instance representing the current configuration for the system
     */
    public ConfigurationDto updateConfiguration(ConfigurationDto configurationDto)
    {
        EntityManager em = null;

        /*
         * Check input
         */
        if (configurationDto == null)
        {
            // Rejects a null body before any transaction is opened.
            throw new InvalidParameterException(MessageKeys.CONFIGURATION_NULL_DEFINITION);
        }

        // These flags are decided inside the transaction but acted on only after it commits, so a
        // rolled-back update never starts or stops anything.
        boolean startScheduler = false;
        boolean stopScheduler = false;
        boolean restartScheduler = false;
        boolean startJobManager = false;
        boolean stopJobManager = false;
        boolean restartJobManager = false;

        try
        {
            em = HibernateTransactionManager.startTransaction();

            // The comparisons below read this entity without a null check, so a stored
            // configuration row must already exist.
            ConfigurationEntity configurationEntity = hibernateConfigurationDao.get(em);

            // A thread-count change while already enabled goes through the restart path; the start
            // branch below takes precedence over the restart branch only when enabling.
            if (configurationDto.isSchedulerEnabled())
            {
                if (!configurationEntity.isSchedulerEnabled())
                {
                    startScheduler = true;
                }
            } else if (configurationEntity.isSchedulerEnabled())
            {
                stopScheduler = true;
            }
            // Example: a stored scheduler shutdown timeout of 30 and a DTO value of 60 set
            // restartScheduler, whatever the enabled flags say.
            if (configurationDto.getSchedulerShutdownTimeout() != configurationEntity.getSchedulerShutdownTimeout()
                    || configurationDto.getSchedulerThreadCount() != configurationEntity.getSchedulerThreadCount())
            {
                restartScheduler = true;
            }
            // As with the scheduler, a thread-count change alone never yields a start; it goes
            // through the restart path instead.
            if (configurationDto.isJobManagerEnabled() != configurationEntity.isJobManagerEnabled())
            {
                if (configurationDto.isJobManagerEnabled())
                {
                    startJobManager = true;
                } else
                {
                    stopJobManager = true;
                }
            }
            if (configurationDto.getJobManagerShutdownTimeout() != configurationEntity.getJobManagerShutdownTimeout()
                    || configurationDto.getJobManagerThreadCount() != configurationEntity.getJobManagerThreadCount())
            {
                restartJobManager = true;
            }
            // Copying must come after every comparison above, because it overwrites the old entity
            // values and would make each comparison see equal values.
            convertToExistingEntity(configurationDto, configurationEntity);
            hibernateConfigurationDao.update(configurationEntity, em);

            HibernateTransactionManager.commitTransaction(em);
        } catch (Throwable t)
        {
            HibernateTransactionManager.rollbackTransaction(em);
            throw t;
        }

        // Clearing the cache after the commit, not inside the try block, means a failed update
        // leaves the previously cached copy in place.
        invalidateCache();

        // At most one lifecycle action runs per component, checked in the order start, stop,
        // restart.
        if (startScheduler)
        {
            this.schedulerInitializer.initialize();
        } else if (stopScheduler && Scheduler.getInstance().isStarted())
        {
            // Stopping is attempted only when the Scheduler reports it is running; otherwise
            // control falls through to the restart check.
            Scheduler.getInstance().shutdown();
        } else if (restartScheduler)
        {
            // The running instance is shut down first, so initialize() builds a new one with the
            // updated thread count and timeout.
            Scheduler.getInstance().shutdown();
            this.schedulerInitializer.initialize();
        }

        if (startJobManager)
        {
            this.jobManagerInitializer.initialize();
        } else if (stopJobManager)
        {
            // Unlike the scheduler branch, this shutdown is not gated by a running check.
            JobManager.getInstance().shutdown();
        } else if (restartJobManager)
        {
            JobManager.getInstance().shutdown();
            this.jobManagerInitializer.initialize();
        }

        // Reloads from the database, which also refills the cache with the saved values. The
        // returned copy still carries the Niagara password.
        return getConfiguration();
    }

    /**
     * Take out the admin Niagara password
     *
     * @param configurationDto the configuration to clear the password from; may be null
     */
    public static void hideConfigurationPasswords(ConfigurationDto configurationDto)
    {
        // A null argument is ignored.
        if (configurationDto != null)
        {
            // Only the password is cleared; isAdminPasswordSet is left unchanged, so a client can
            // still see that a password exists.
            configurationDto.setNiagaraAdminPassword(null);
        }
    }

    /**
     * After this call, the next getConfiguration reads from the database.
     */
    public synchronized void invalidateCache()
    {
        cachedConfigurationDto = null;
    }

    private synchronized void setCachedConfiguration(ConfigurationDto configurationDto)
    {
        // Caches a copy, so later changes the caller makes to the DTO it passed in cannot alter
        // the cache.
        cachedConfigurationDto = cloneConfiguration(configurationDto);
    }

    private synchronized ConfigurationDto getCachedConfiguration()
    {
        // Hands out a copy, or null when nothing is cached.
        return cloneConfiguration(cachedConfigurationDto);
    }

    /**
     * The copy is shallow: UnitConversion is assigned by reference, so the clone and the original
     * share that object while every other field is a primitive or a String.
     */
    private ConfigurationDto cloneConfiguration(ConfigurationDto configurationDto)
    {
        ConfigurationDto clone = null;
        if (configurationDto != null)
        {
            clone = new ConfigurationDto();
            clone.setSystemName(configurationDto.getSystemName());
            clone.setUnitConversion(configurationDto.getUnitConversion());
            clone.setAdminPasswordSet(configurationDto.isAdminPasswordSet());
            clone.setSchedulerEnabled(configurationDto.isSchedulerEnabled());
            clone.setSchedulerThreadCount(configurationDto.getSchedulerThreadCount());
            clone.setSchedulerShutdownTimeout(configurationDto.getSchedulerShutdownTimeout());
            clone.setNiagaraServersRetrieve(configurationDto.getNiagaraServersRetrieve());
            clone.setNiagaraServersUpdate(configurationDto.getNiagaraServersUpdate());
            clone.setNiagaraAdminUserName(configurationDto.getNiagaraAdminUserName());
            clone.setNiagaraAdminPassword(configurationDto.getNiagaraAdminPassword());
            clone.setJobManagerEnabled(configurationDto.isJobManagerEnabled());
            clone.setJobManagerThreadCount(configurationDto.getJobManagerThreadCount());
            clone.setJobManagerShutdownTimeout(configurationDto.getJobManagerShutdownTimeout());
        }
        return clone;
    }

    /**
     * Copies every field, including the Niagara admin password; hideConfigurationPasswords strips
     * it afterwards if needed.
     */
    private ConfigurationDto convertToDto(ConfigurationEntity configurationEntity)
    {
        ConfigurationDto configurationDto = new ConfigurationDto();
        configurationDto.setSystemName(configurationEntity.getSystemName());
        configurationDto.setUnitConversion(configurationEntity.getUnitConversion());
        configurationDto.setAdminPasswordSet(configurationEntity.isAdminPasswordSet());
        configurationDto.setSchedulerEnabled(configurationEntity.isSchedulerEnabled());
        configurationDto.setSchedulerThreadCount(configurationEntity.getSchedulerThreadCount());
        configurationDto.setSchedulerShutdownTimeout(configurationEntity.getSchedulerShutdownTimeout());
        configurationDto.setNiagaraServersRetrieve(configurationEntity.getNiagaraServersRetrieve());
        configurationDto.setNiagaraServersUpdate(configurationEntity.getNiagaraServersUpdate());
        configurationDto.setNiagaraAdminUserName(configurationEntity.getNiagaraAdminUserName());
        configurationDto.setNiagaraAdminPassword(configurationEntity.getNiagaraAdminPassword());
        configurationDto.setJobManagerEnabled(configurationEntity.isJobManagerEnabled());
        configurationDto.setJobManagerThreadCount(configurationEntity.getJobManagerThreadCount());
        configurationDto.setJobManagerShutdownTimeout(configurationEntity.getJobManagerShutdownTimeout());

        return configurationDto;
    }

    /**
     * isAdminPasswordSet is never taken from the DTO. A null password keeps the stored one; a
     * non-null password replaces it and marks it as set. For example, a DTO fetched and then
     * cleared by hideConfigurationPasswords can be sent back without wiping the stored password.
     */
    private void convertToExistingEntity(ConfigurationDto configurationDto, ConfigurationEntity configurationEntity)
    {
        configurationEntity.setSystemName(configurationDto.getSystemName());
        configurationEntity.setUnitConversion(configurationDto.getUnitConversion());
        configurationEntity.setSchedulerEnabled(configurationDto.isSchedulerEnabled());
        configurationEntity.setSchedulerThreadCount(configurationDto.getSchedulerThreadCount());
        configurationEntity.setSchedulerShutdownTimeout(configurationDto.getSchedulerShutdownTimeout());
        configurationEntity.setNiagaraServersRetrieve(configurationDto.getNiagaraServersRetrieve());
        configurationEntity.setNiagaraServersUpdate(configurationDto.getNiagaraServersUpdate());
        configurationEntity.setNiagaraAdminUserName(configurationDto.getNiagaraAdminUserName());
        if (configurationDto.getNiagaraAdminPassword() != null)
        {
            configurationEntity.setNiagaraAdminPassword(configurationDto.getNiagaraAdminPassword());
            configurationEntity.setAdminPasswordSet(true);
        }
        configurationEntity.setJobManagerEnabled(configurationDto.isJobManagerEnabled());
        configurationEntity.setJobManagerThreadCount(configurationDto.getJobManagerThreadCount());
        configurationEntity.setJobManagerShutdownTimeout(configurationDto.getJobManagerShutdownTimeout());
    }

    public ConfigurationService(HibernateConfigurationDao hibernateConfigurationDao,
            @Lazy JobManagerInitializer jobManagerInitializer, @Lazy SchedulerInitializer schedulerInitializer)
    {
        this.hibernateConfigurationDao = hibernateConfigurationDao;
        this.jobManagerInitializer = jobManagerInitializer;
        this.schedulerInitializer = schedulerInitializer;
    }
}
