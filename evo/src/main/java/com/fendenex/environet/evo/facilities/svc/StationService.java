package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.jaxrs.dto.NiagaraSendEmailDto;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.data.NiagaraStationDao;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationFileDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationsDto;
import com.fendenex.environet.evo.imdg.ImdgClientManager;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.system.svc.BackupRestoreUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;
import org.springframework.stereotype.Service;

/**
 * Service methods for managing the station.
 */
@Service
public class StationService
{
	/** The Constant PRIMARY_STATION_ID. */
	public final static String PRIMARY_STATION_ID = "primary";

	/** a directory within each station directory that holds the station's license files**/
	public final static String STATION_LICENSES_DIR = "security/licenses";
	
	/** A directory within each station directory that holds the station's SSL certificates. */
	public final static String STATION_CERTIFICATES_DIR = "security/certificates";
	
	/** The location of the Niagara install. */
	public final static String INSTALL_DIR = "../..";
	
	/** The Niagara daemon home path from the application server. */
	private final static String DAEMON_HOME_PATH = "../../niagara/daemonhome";

	/** The relative path to the station directories. */
	public final static String STATIONS_DIR = DAEMON_HOME_PATH + "/stations";

	/** The relative path to the license files location. */
	public final static String LICENSES_DIR = "../../niagara/security/licenses";

	/**
	 * The interval between checking if the station is running.
	 */
	public final static int MILLISECONDS_BETWEEN_CHECKS = 5000;

	/**
	 * The timeout used when checking whether the station is running.
	 */
	public final static int STATION_RUNNING_TIMEOUT = 5000;

	/** The name of the Niagara service that should be run on the station host machine. */
	private final static String NIAGARA_SERVICE_NAME = "Niagara";

	/**
	 * The number of times to check that the station is running or stopped.
	 */
	private final static int STATION_RETRIES = 12 * 60; // every 5 seconds for 1 hr

	/** The path of the Niagara daemon properties file. */
	private final static String DAEMON_PROPERTIES_PATH = DAEMON_HOME_PATH + "/daemon/daemon.properties";

	/** Name of the Niagara shared folder. */
	private final static String SHARED_FOLDER = "shared";

	/** The Niagara dao */
	private final NiagaraStationDao niagaraStationDao;

	/** The Niagara client. */
	private final NiagaraClient niagaraClient;

	/** Flag to indicate whether the station is being restarted. */
	public static volatile boolean IS_RESTART_IN_PROGRESS = false;

	/**
	 * Retrieves a template file from a station.
	 * 
	 * @param stationDirectory the station directory/template name
	 * @param fileName         the file/resource name
	 * 
	 * @return the station template/resource
	 */
	public StationFileDto getStationFile(String stationDirectory, String fileName)
	{
		validateFile(true, stationDirectory);
		validateFile(false, fileName);

		StationFileDto stationFileDto = niagaraStationDao.getStationFile(stationDirectory, fileName);
		Path path = Paths.get(stationFileDto.getPath());

		byte[] stationFileBytes = null;
		try
		{
			stationFileBytes = Files.readAllBytes(path);
		}
		catch (IOException e)
		{
			EvoLogger.severe("Error reading station file " + stationFileDto.getPath(), e);
			throw new RuntimeException("Error reading station file " + stationFileDto.getPath(), e);
		}
		// A failed read is logged and thrown, so the DTO is only returned with the file content.
		stationFileDto.setBytesAsBase64(Base64.encodeBase64String(stationFileBytes));

		return stationFileDto;
	}

	/**
	 * Gets the single station.
	 * 
	 * @return the station
	 */
	public StationDto getStation(String stationId)
	{
		validateStationId(stationId);

		StationDto stationDto = niagaraStationDao.getStation();

		// The id is always forced to "primary", since only one station is supported.
		stationDto.setStationId(PRIMARY_STATION_ID);
		stationDto.setStationUrl(niagaraClient.getNiagaraServerUrl());

		return stationDto;
	}

	/**
	 * Gets the stations.
	 * 
	 * @return the stations
	 */
	public StationsDto getStations()
	{
		StationsDto stationsDto = new StationsDto();
		stationsDto.setStations(new ArrayList<>());

		stationsDto.getStations().add(getStation(PRIMARY_STATION_ID));

		return stationsDto;
	}

	/**
	 * Gets the station name.
	 * 
	 * @return the station name.
	 */
	public String getStationName()
	{
		String stationName = null;
		
		StationsDto stations = getStations();
		// Exactly one station is expected; with zero or several stations the name stays null and
		// the method throws.
		if (stations.getStations().size() == 1)
		{
			stationName = stations.getStations().get(0).getStationName();
		}

		if (stationName == null)
		{
			throw new RuntimeException("Could not retrieve station name.");
		}

		return stationName;
	}

	/**
	 * Gets shared folder for station.
	 * 
	 * @return the shared directory
	 */
	public File getStationSharedDir()
	{
		// The path is relative, for example "../../niagara/daemonhome/stations/<name>/shared", so
		// it resolves against the process working directory.
		return new File(STATIONS_DIR + "/" + getStationName() + "/" + SHARED_FOLDER);
	}

	/**
	 * Saves the station.
	 * 
	 * @param stationDto the station to save
	 * 
	 */
	public void updateStation(StationDto stationDto)
	{
		niagaraStationDao.updateStation(stationDto);
	}

	/**
	 * Performs an action on the station, such as restarting it.
	 * 
	 * @param stationDtoUpdate the action to perform
	 */
	public synchronized void performStationAction(StationDto stationDtoUpdate)
	{
		if (stationDtoUpdate == null)
		{
			throw new InvalidParameterException(MessageKeys.STATION_NULL_DEFINITION);
		}

		// A blank action is rejected before the station id is checked, so the missing-action error
		// wins when both are wrong.
		if (stationDtoUpdate.getAction() == null || stationDtoUpdate.getAction().trim().isEmpty())
		{
			throw new InvalidParameterException(MessageKeys.STATION_MISSING_ACTION);
		}

		validateStationId(stationDtoUpdate.getStationId());

		// RESTART is matched case-insensitively and handled locally; every other action is passed
		// to the DAO unchanged.
		if ("RESTART".equalsIgnoreCase(stationDtoUpdate.getAction()))
		{
			// The flag is volatile so other threads see it, and the finally block clears it on
			// every exit path.
			IS_RESTART_IN_PROGRESS = true;
			String stationName = null;
			ImdgClientManager hazelcastClient = ImdgClientManager.getInstance();
			try
			{
				stationName = getStationName();

				// The grid client is shut down before the station goes down and is always
				// restarted in the finally block, even when the restart fails or a
				// RuntimeException escapes.
				hazelcastClient.shutdown();

				stopStation();
				// Stopping before starting means the start loop only succeeds once the station has
				// come back up, not while the old instance is still answering.
				startStation(stationName);
			}
			catch (IOException | InterruptedException e)
			{
				// On an IO or interrupt failure, a start is attempted only when the station is not
				// already running. If getStationName failed, stationName is still null here.
				// RuntimeExceptions such as a stop or start timeout are not caught and propagate
				// after the finally block.
				if (!niagaraClient.isRunning(STATION_RUNNING_TIMEOUT))
				{
					try
					{
						startStation(stationName);
					}
					catch (IOException | InterruptedException ex)
					{
						EvoLogger.severe("Unable to start Niagara station", ex);
						if (ex instanceof InterruptedException)
						{
							Thread.currentThread().interrupt();
						}
					}
				}
				if (e instanceof InterruptedException)
				{
					Thread.currentThread().interrupt();
				}
				throw new RuntimeException("Could not restart Niagara.", e);
			}
			finally
			{
				hazelcastClient.startup();
				IS_RESTART_IN_PROGRESS = false;
			}
		}
		else
		{
			niagaraStationDao.performAction(stationDtoUpdate);
		}
	}

	/**
	 * Sends an email on the station.
	 * 
	 * @param emailDetails the email details
	 */
	public void sendEmail(NiagaraSendEmailDto emailDetails)
	{
		if (emailDetails == null)
		{
			throw new InvalidParameterException(MessageKeys.EMAIL_NULL_DEFINITION);
		}

		if (emailDetails.getToAddresses() == null || emailDetails.getToAddresses().trim().isEmpty())
		{
			throw new InvalidParameterException(MessageKeys.EMAIL_MISSING_TO_ADDRESS);
		}

		niagaraStationDao.sendEmail(emailDetails);
	}

	/**
	 * Gets the alarm classes from the station.
	 * 
	 * @param query
	 * 
	 * @return the alarm classes
	 */
	public QueryResult<AlarmClassDto> getAlarmClasses(Query query)
	{
		return niagaraStationDao.getAlarmClasses(query);
	}

	public boolean stationIdIsValid(String stationId)
	{
		// The match ignores case, and a null id gives false instead of throwing.
		boolean isValid = PRIMARY_STATION_ID.equalsIgnoreCase(stationId);

		return isValid;
	}

	public void setIdToPrimary(StationDto stationDto)
	{
		if (stationDto == null)
		{
			throw new InvalidParameterException(MessageKeys.STATION_NULL_DEFINITION);
		}

		stationDto.setStationId(PRIMARY_STATION_ID);
	}

	/**
	 * Writes a base 64 encoded file to the specified path.
	 * 
	 * @param path          the path to write the file
	 * @param bytesAsBase64 the base 64 encoded file
	 * 
	 * @throws IOException the IO exception
	 */
	public void writeFile(String path, String bytesAsBase64) throws IOException
	{
		Path filePath = Paths.get(path);

		byte[] bytesToWrite = Base64.decodeBase64(bytesAsBase64);
		// CREATE with TRUNCATE_EXISTING replaces any existing file completely instead of
		// appending. The parent directory must already exist.
		Files.write(filePath, bytesToWrite, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
	}

	/**
	 * Stops the station.
	 * 
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void stopStation() throws IOException, InterruptedException
	{
		// The process is waited on without reading its output. The service is stopped first; then
		// the station is polled until it stops responding.
		Process p = Runtime.getRuntime().exec("net stop " + NIAGARA_SERVICE_NAME);

		int processComplete = p.waitFor();
		if (processComplete != 0)
		{
			// If throwProcessException returns without throwing, the polling below still runs.
			BackupRestoreUtils.throwProcessException("Error stopping the Niagara process.", p);
		}

		// Check until the station is not running or we have timed out.
		boolean isStationRunning = true;
		// STATION_RETRIES is 720 and each pass sleeps 5000 ms and then waits up to another 5000 ms
		// in isRunning, so this can block for 1 to 2 hours.
		for (int i = 0; i < STATION_RETRIES; i++)
		{
			Thread.sleep(MILLISECONDS_BETWEEN_CHECKS);

			if (!niagaraClient.isRunning(STATION_RUNNING_TIMEOUT))
			{
				isStationRunning = false;
				break;
			}
		}

		// Still running after all retries counts as a failure. A RuntimeException is thrown, which
		// performStationAction does not catch.
		if (isStationRunning)
		{
			throw new RuntimeException("Could not stop Niagara.");
		}
	}

	/**
	 * Starts the station.
	 * 
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void startStation(String stationName) throws IOException, InterruptedException
	{
		// Autostart is switched on before the service starts, so the daemon launches this station
		// when it comes up.
		setStationAutoStart(stationName);

		Process p = Runtime.getRuntime().exec("net start " + NIAGARA_SERVICE_NAME);

		int processComplete = p.waitFor();
		if (processComplete != 0)
		{
			BackupRestoreUtils.throwProcessException("Error starting the Niagara process.", p);
		}

		// Check until the station is running or we have timed out.
		boolean isStationRunning = false;
		// The timing here matches stopStation: at most 720 checks, each with a 5 s sleep and a
		// probe of up to 5 s.
		for (int i = 0; i < STATION_RETRIES; i++)
		{
			Thread.sleep(MILLISECONDS_BETWEEN_CHECKS);

			if (niagaraClient.isRunning(STATION_RUNNING_TIMEOUT))
			{
				isStationRunning = true;
				break;
			}
		}

		if (!isStationRunning)
		{
			throw new RuntimeException("Could not start Niagara.");
		}
	}

	/**
	 * Validate the station directory name and file name are provided.
	 * 
	 * @param isDirectory true when validating a directory name
	 */
	private void validateFile(boolean isDirectory, String fileName)
	{
		if (fileName == null)
		{
			throw new InvalidParameterException(
					isDirectory ? MessageKeys.STATION_MISSING_DIRECTORY : MessageKeys.STATION_MISSING_FILE_NAME);
		}

		// Whitespace-only names are rejected with a separate message key from null names.
		if (fileName.trim().isEmpty())
		{
			throw new InvalidParameterException(
					isDirectory ? MessageKeys.STATION_EMPTY_DIRECTORY_NAME : MessageKeys.STATION_EMPTY_FILE_NAME);
		}
	}

	/**
	 * Validates that the station id is valid
	 * 
	 * @param stationId
	 */
	private void validateStationId(String stationId)
	{
		if (!PRIMARY_STATION_ID.equalsIgnoreCase(stationId))
		{
			throw new InvalidParameterException(MessageKeys.STATION_UNSUPPORTED_ID);
		}
	}

	/**
	 * Ensures that the station has autostart turned on for the given station name
	 * 
	 * @param stationName
	 * 
	 * @throws IOException
	 */
	private void setStationAutoStart(String stationName) throws IOException
	{
		// turn autostart on if the properties file currently has it off
		String autoStartFormat = "station.%s.isautostart=%b";
		String autoStartFalse = String.format(autoStartFormat, stationName, false);

		Path path = Paths.get(DAEMON_PROPERTIES_PATH);
		Charset charset = StandardCharsets.UTF_8;

		String content = new String(Files.readAllBytes(path), charset);
		if (content.contains(autoStartFalse))
		{
			// replaceAll treats autoStartFalse as a regular expression, so the dots in the key
			// match any character. This holds only while station names carry no regex
			// metacharacters.
			content = content.replaceAll(autoStartFalse, String.format(autoStartFormat, stationName, true));
			// The file is rewritten only when a false entry was found. A missing entry is left
			// alone, and the file is not created.
			Files.write(path, content.getBytes(charset));
		}
	}

	/**
	 * 
	 * @param niagaraStationDao
	 * @param niagaraClient
	 */
	public StationService(NiagaraStationDao niagaraStationDao, NiagaraClient niagaraClient)
	{
		this.niagaraStationDao = niagaraStationDao;
		this.niagaraClient = niagaraClient;
	}
}
