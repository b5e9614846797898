/*
 * Restores a whole system from a backup zip. restore first checks the request and unzips the
 * archive into a temp directory relative to the working directory, where it must find a station
 * folder and dump.sql. It then invalidates user sessions, stops the scheduler, job manager and
 * grid client, and stops the station. Next it replaces the station directory, the file store and
 * the database from the unpacked copy. Finally it restarts the station, reapplies schema
 * migrations and code updates, and starts the services again. The public IS_RESTORE_IN_PROGRESS
 * flag is held for the duration and read by SystemService, and the temp directory is deleted
 * whether the restore succeeds or fails.
 */
package com.fendenex.environet.evo.system.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.UpdateServiceListener;
import com.fendenex.environet.evo.admin.svc.ConfigurationService;
import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.svc.MaintenanceService;
import com.fendenex.environet.evo.facilities.svc.StationService;
import com.fendenex.environet.evo.imdg.ImdgClientManager;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchService;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchStatus;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchType;
import com.fendenex.environet.evo.jobbatch.svc.JobManager;
import com.fendenex.environet.evo.jobbatch.svc.JobManagerInitializer;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.scheduling.svc.Scheduler;
import com.fendenex.environet.evo.scheduling.svc.SchedulerInitializer;
import com.fendenex.environet.evo.svc.JdbcService;
import com.fendenex.environet.evo.svc.JndiService;
import com.fendenex.environet.evo.svc.UpdateService;
import com.fendenex.environet.evo.system.jaxrs.dto.BackupDto;
import com.fendenex.environet.evo.user.svc.UserService;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletContext;
import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.flywaydb.core.Flyway;
import org.springframework.stereotype.Service;

/**
 * This service provides a restore functionality.
 */
@Service
public class RestoreService {

	/**
	 * Set true only inside restore and reset in its finally block; while it is true, restore
	 * rejects new calls and SystemService reports the RESTORE_IN_PROGRESS state.
	 */
	public static boolean IS_RESTORE_IN_PROGRESS = false;

	/**
	 * Number of checks for the station file lock, one every 5s (10 min in total)
	 */
	private final static int FILE_LOCK_RETRIES = 120;

	/**
	 * All three paths are relative to the process working directory; the dump lives inside the
	 * unzip directory, so deleting that directory at the end also removes the dump.
	 */
	private final static String UNZIPPED_TEMP_DIR = "../../temp";
	private final static String BACKUP_DB_DUMP_PATH = "../../temp" + "/" + "dump.sql";
	private final static String MARIADB_EXE_PATH = "../../db/bin/mariadb.exe";

	private final ConfigurationService configurationService;
	private final JobBatchService jobBatchService;
	private final JobManagerInitializer jobManagerInitializer;
	private final NiagaraClient niagaraClient;
	private final SchedulerInitializer schedulerInitializer;
	private final StationService stationService;
	private final UserService userService;
	private final UpdateService updateService;
	private final MaintenanceService maintenanceService;

	/**
	 * The flag check sits before the try block, so a rejected call never reaches the finally block
	 * and cannot clear the flag of a restore that is still running.
	 */
	public synchronized void restore(ServletContext servletContext, BackupDto backupDto) {
		if (IS_RESTORE_IN_PROGRESS) {
			throw new InvalidParameterException(MessageKeys.RESTORE_ALREADY_IN_PROGRESS);
		}

		EvoLogger.info("### Starting System Restore ###");

		String stationName = null;
		try {
			// The flag is set inside the try, so any exception from validation onward still
			// reaches the finally block, which clears it.
			IS_RESTORE_IN_PROGRESS = true;

			if (backupDto == null || StringUtils.isNullOrBlank(backupDto.getFilePath())) {
				throw new InvalidParameterException(MessageKeys.RESTORE_INVALID_BACKUP_FILE);
			}
			File backupFile = new File(backupDto.getFilePath());
			if (!backupFile.exists()) {
				throw new InvalidParameterException(MessageKeys.BACKUP_ZIP_NOT_FOUND);
			}
			// The name is read before anything is stopped; it picks the folder inside the archive,
			// the live station directory and the station to restart.
			stationName = stationService.getStationName();

			EvoLogger.info("# 1/12 Unzipping backup file");
			// Unzipping and validating come first, so a bad archive fails before sessions,
			// services or the station are touched.
			unzipBackupFile(backupDto.getFilePath(), stationName);

            EvoLogger.info("# 2/12 Invalidating user sessions");
			userService.invalidateAllUserSessions(servletContext);

			EvoLogger.info("# 3/12 Stopping Services");
			stopServices();

            EvoLogger.info("# 4/12 Stopping Niagara");
			stationService.stopStation();
			// Waits until the station directory can be renamed, so removeStation runs only once
			// the stopped station has let go of its files.
			checkStationFileLock(stationName);

            EvoLogger.info("# 5/12 Deleting Niagara station");
			removeStation(stationName);

            EvoLogger.info("# 6/12 Restoring Niagara station");
			restoreStation(stationName);

			EvoLogger.info("# 7/12 Restoring File Store");
			restoreFileStore();

            EvoLogger.info("# 8/12 Restoring database");
			// The credentials are taken from the application's pooled data source, so the dump is
			// loaded with the same database account the application uses.
			ComboPooledDataSource dbContext = JdbcService.getDbContext();
			String dbUsername = dbContext.getUser();
			String dbPassword = dbContext.getPassword();

			restoreDatabase(dbUsername, dbPassword);

			EvoLogger.info("# 9/12 Starting Niagara");
			stationService.startStation(stationName);

			EvoLogger.info("# 9'/12 ..and starting Hazelcast");
			ImdgClientManager.getInstance().startup();

			EvoLogger.info("# 10/12 Reapplying database updates");
			DataSource ds = JdbcService.getDbContext();
			// Flyway runs against the application data source, so migrations newer than the
			// restored dump are applied again; migrate returns how many ran, 0 when the dump is
			// already current.
			Flyway flyway = Flyway.configure().dataSource(ds).load();
			int migrations = flyway.migrate();
			EvoLogger.info(migrations + " database migrations applied");

			EvoLogger.info("# 11/12 Reapplying java updates");
			updateService.performUpdates(UpdateServiceListener.CURRENT_VERSION);
			// Deletes job batches of type BACKUP that the restored data still lists as
			// IN_PROGRESS.
			cleanupBackupJob();
			BatchResultDto endedEvents = maintenanceService.cleanupMaintenanceEvents();
			EvoLogger.info(endedEvents.getNumberMatched() + " expired events ended");

			EvoLogger.info("# 12/12 Starting Services");
			startServices();

			EvoLogger.info("### System Restore >>> Completed!");
		} catch (Exception e) {
			// If station is not running, then try to start it
			if (!niagaraClient.isRunning(5000)) {
				try {
					// stationName is still null here if the failure came before it was read, for
					// example a missing backup file.
					stationService.startStation(stationName);
				} catch (InterruptedException | IOException e1) {
					// Nothing we can do here
				}
			}

			// Try to start services
			try {
				// Errors from restarting are swallowed, so the exception rethrown below is always
				// the one that stopped the restore.
				startServices();
			} catch (Exception e1) {
				// Nothing we can do here
			}

			throw new RuntimeException(" >>>>>> Error restoring system", e);
		} finally {
			// Runs on success and failure; deleteQuietly ignores errors, so a failed cleanup
			// cannot replace the restore's own result.
			IS_RESTORE_IN_PROGRESS = false;

			// Clean up
			FileUtils.deleteQuietly(new File(UNZIPPED_TEMP_DIR));
		}

	}

	/**
	 * Rejects an archive with no entries or with any entry whose path leaves UNZIPPED_TEMP_DIR. It
	 * also requires a directory named after the current station and the dump file, so a backup
	 * holding a differently named station fails. For a station called Main, the temp directory
	 * must contain Main and dump.sql.
	 */
	private void unzipBackupFile(String filePath, String stationName) {
		Path outputPath = Paths.get(UNZIPPED_TEMP_DIR);
		try (ZipFile zf = new ZipFile(filePath)) {

			Files.createDirectories(outputPath);

			Enumeration<? extends ZipEntry> zipEntries = zf.entries();
			if (!zipEntries.hasMoreElements()) {
				throw new InvalidParameterException(MessageKeys.RESTORE_INVALID_BACKUP_FILE);
			}
			while (zipEntries.hasMoreElements()) {
				ZipEntry zipEntry = zipEntries.nextElement();
				// Directory entries end with '/', or with the platform separator in older backups.
				if (zipEntry.isDirectory() || zipEntry.getName().endsWith(File.separator)) {
					Path dirToCreate = resolveZipEntry(outputPath, zipEntry.getName());
					Files.createDirectories(dirToCreate);
					continue;
				}

				Path fileToCreate = resolveZipEntry(outputPath, zipEntry.getName());
				Files.createDirectories(fileToCreate.getParent());
				// Files.copy without options throws if the target already exists, so duplicate
				// entry names or files left in the temp directory make the unzip fail.
				Files.copy(zf.getInputStream(zipEntry), fileToCreate);
			}
		} catch (IOException e) {
			// Only IOExceptions are wrapped; InvalidParameterExceptions pass through unchanged.
			throw new RuntimeException("Error unzipping backup file.", e);
		}

		if (!Files.exists(Paths.get(UNZIPPED_TEMP_DIR, stationName))) {
			throw new InvalidParameterException(MessageKeys.RESTORE_INVALID_BACKUP_FILE);
		}

		if (!Files.exists(Paths.get(BACKUP_DB_DUMP_PATH))) {
			throw new InvalidParameterException(MessageKeys.RESTORE_INVALID_BACKUP_FILE);
		}
	}

	// Entries must not point outside of the unzip directory
	private Path resolveZipEntry(Path outputPath, String entryName) {
		// normalize folds ".." segments and both sides are compared in normalized form. For
		// example, "a/../../b" under "../../temp" becomes "../../b", which does not start with
		// "../../temp" and is rejected.
		Path resolved = outputPath.resolve(entryName).normalize();
		if (!resolved.startsWith(outputPath.normalize())) {
			throw new InvalidParameterException(MessageKeys.RESTORE_INVALID_BACKUP_FILE);
		}
		return resolved;
	}

	private void checkStationFileLock(String stationName) throws InterruptedException {
		// Check to see if the station files are locked
		boolean isFileLocked = true;
		// If the directory does not exist, renameTo fails on every try, so the loop also runs to
		// its limit and throws.
		Path path = Paths.get("../../niagara/daemonhome/stations", stationName);
		File file = path.toFile();
		// The sleep comes before the first try, so even an unlocked directory costs 5 s; after 120
		// failed tries (600 s) the method throws.
		for (int i = 0; i < FILE_LOCK_RETRIES; i++) {
			// Sleep 5s before each try; renaming the directory onto itself only succeeds when it is not locked
			Thread.sleep(5000L);
			if (file.renameTo(file)) {
				isFileLocked = false;
				break;
			}
		}

		if (isFileLocked) {
			throw new RuntimeException("Niagara station files are locked and cannot be removed.");
		}
	}

	private void removeStation(String stationName) throws IOException {
		File stationDir = new File("../../niagara/daemonhome/stations/" + stationName);
		// The whole old directory goes first, so no file from the replaced station survives the
		// copy in restoreStation.
		FileUtils.deleteDirectory(stationDir);
	}

	private void restoreStation(String stationName) throws IOException {
		File unzipDir = new File(UNZIPPED_TEMP_DIR);
		File unzippedStationDir = new File(unzipDir.getPath() + "/" + stationName);
		File stationDir = new File("../../niagara/daemonhome/stations/" + stationName);
		// copyDirectory creates stationDir as needed, which matters because removeStation has just
		// deleted it.
		FileUtils.copyDirectory(unzippedStationDir, stationDir);
	}

	private void restoreFileStore() throws IOException {
		// Copy the files
		File fileStoreBackupDir = new File(UNZIPPED_TEMP_DIR + "/" + "filestore");
		File fileStoreEnvDir = new File(JndiService.FILE_STORE_LOCATION);
		if (!fileStoreEnvDir.exists()) {
			try {
				// Creating the location first lets cleanDirectory below run on a fresh install
				// where the file store does not exist yet.
				Files.createDirectories(fileStoreEnvDir.toPath());
			} catch (IOException e) {
				throw new RuntimeException("Could not create location at " + JndiService.FILE_STORE_LOCATION, e);
			}
		}
		// Clean out the file store (not delete the whole folder because it might be a mount point)
		FileUtils.cleanDirectory(fileStoreEnvDir);

		// If there was a filestore in the backup copy to env directory
		if (fileStoreBackupDir.exists()) {
			// A backup without a filestore folder leaves the file store empty, because it was
			// already cleaned above.
			FileUtils.copyDirectory(fileStoreBackupDir, fileStoreEnvDir);
		}
	}

	private void restoreDatabase(String databaseUsername, String databasePassword) throws IOException, InterruptedException  {
        // Runs the bundled database client with -u and -p credentials and a source statement that
        // replays dump.sql.
        String command = MARIADB_EXE_PATH
                + " -u" + databaseUsername
                + " -p" + databasePassword
                + " -e " + "\"source " + BACKUP_DB_DUMP_PATH + "\"";
		Process p = Runtime.getRuntime().exec(command);

        // waitFor blocks until the client exits; any nonzero exit code is handed, with the
        // process, to throwProcessException.
        int processComplete = p.waitFor();
        if (processComplete != 0) {
            BackupRestoreUtils.throwProcessException("Error restoring database.", p);
        }
	}

	private void cleanupBackupJob() {
		Query jobBatchQuery = new Query();
		// AND junction: only batches matching both the BACKUP type and the IN_PROGRESS status are
		// returned.
		Query.QueryGroupFilter groupFilter = new Query.QueryGroupFilter(Query.QueryGroupFilter.QueryGroupJunction.AND);
		groupFilter.addFilter(new Query.QueryEQFilter("batchType", JobBatchType.BACKUP.name()));
		groupFilter.addFilter(new Query.QueryEQFilter("status", JobBatchStatus.IN_PROGRESS.name()));
		jobBatchQuery.setFilter(groupFilter);
		QueryResult<JobBatchDto> jobBatches = jobBatchService.getJobBatches(jobBatchQuery);
		for (JobBatchDto jobBatchDto : jobBatches.getResults()) {
			jobBatchService.deleteJobBatch(jobBatchDto.getId());
		}
	}

	private void stopServices() {
		// Stops services in the reverse of the order startServices brings them up.
		Scheduler.getInstance().shutdown();
		JobManager.getInstance().shutdown();
		ImdgClientManager.getInstance().shutdown();
	}

	private void startServices() {
		// The cache is cleared first so services started afterwards read configuration from the
		// restored database, not values cached before the restore.
		configurationService.invalidateCache();
		ImdgClientManager.getInstance().startup();
		jobManagerInitializer.initialize();
		schedulerInitializer.initialize();
	}

	public RestoreService(ConfigurationService configurationService, JobBatchService jobBatchService, JobManagerInitializer jobManagerInitializer, NiagaraClient niagaraClient, SchedulerInitializer schedulerInitializer, StationService stationService, UserService userService, UpdateService updateService, MaintenanceService maintenanceService) {
		this.configurationService = configurationService;
		this.jobBatchService = jobBatchService;
		this.jobManagerInitializer = jobManagerInitializer;
		this.niagaraClient = niagaraClient;
		this.schedulerInitializer = schedulerInitializer;
		this.stationService = stationService;
		this.userService = userService;
		this.updateService = updateService;
		this.maintenanceService = maintenanceService;
	}
}
