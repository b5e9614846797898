/*
 * Builds backup job batches and supplies the steps that fill a backup folder and pack it into a
 * zip. createBackupJob gives the incoming job a timestamped name and hands a one-job batch to
 * JobBatchService. The step methods each write into the same caller-supplied directory: the
 * version file, Niagara station files, the file store and a database dump. zipBackupFolder must
 * run after them so the zip holds their output. getBackupFiles lists the zips in the backups
 * location and reads back the version entry that backupEnvironetVersion wrote.
 */
package com.fendenex.environet.evo.system.svc;

import com.fendenex.environet.evo.UpdateServiceListener;
import com.fendenex.environet.evo.facilities.jaxrs.dto.StationDto;
import com.fendenex.environet.evo.facilities.svc.StationService;
import com.fendenex.environet.evo.jobbatch.backupjob.jaxrs.dto.BackupJobDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchService;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchType;
import com.fendenex.environet.evo.svc.JdbcService;
import com.fendenex.environet.evo.svc.JndiService;
import com.fendenex.environet.evo.system.jaxrs.dto.BackupDto;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.springframework.stereotype.Service;

@Service
public class BackupService {

    private final JobBatchService jobBatchService;

    private final StationService stationService;

    /**
     * Used as the name suffix, the listing filter and the zip path suffix, so the zips this class
     * creates are the ones getBackupFiles finds.
     */
    public static final String BACKUP_FILE_TYPE = ".zip";

    public static boolean IS_BACKUP_IN_PROGRESS = false;

    /**
     * Arguments are version, timestamp and extension: version V and timestamp T give
     * Environet_V_Backup_T.zip.
     */
    private static final String BACKUP_NAME_FORMAT = "Environet_%s_Backup_%s%s";

    /**
     * Relative, so it resolves against the process working directory.
     */
    private static final String MARIADB_DUMP_EXE_PATH = "../../db/bin/mariadb-dump.exe";

    /**
     * Must match on both sides: it is written at the backup root and looked up as a root zip
     * entry.
     */
    private static final String VERSION_FILE_NAME = "version";

    public JobBatchDto createBackupJob(BackupJobDto backupJobDto) {

        List<JobDto> jobDtos = new ArrayList<>();

        // Any name already on the incoming job is overwritten, and the batch below reuses the same
        // name.
        backupJobDto.setBackupName(getDefaultName());
        jobDtos.add(backupJobDto);

        JobBatchDto jobBatchDto = new JobBatchDto();
        jobBatchDto.setBatchName(backupJobDto.getBackupName());
        jobBatchDto.setBatchType(JobBatchType.BACKUP.name());
        jobBatchDto.setJobs(jobDtos);

        return jobBatchService.createJobBatch(jobBatchDto);
    }

    public List<BackupDto> getBackupFiles() {
        List<BackupDto> backupDtos = new ArrayList<>();

        try {
            // Depth 1 limits the search to direct children of the backups location; the lowercased
            // match also accepts names ending in ".ZIP".
            try (java.util.stream.Stream<Path> paths = java.nio.file.Files.find(Paths.get(JndiService.BACKUPS_LOCATION), 1,
                            (path, attributes) -> path
                                    .toString()
                                    .toLowerCase()
                                    .endsWith(BACKUP_FILE_TYPE))) {
                backupDtos = paths
                        .map(this::filePathToBackupDto)
                        .collect(Collectors.toList());
            }

        } catch (IOException ignored) {}

        // If the directory cannot be read, the IOException is swallowed and the list stays empty.
        return backupDtos;
    }

    private BackupDto filePathToBackupDto(Path path) {

        BackupDto backupDto = new BackupDto();

        try {
            BasicFileAttributes basicFileAttributes = java.nio.file.Files.readAttributes(path, BasicFileAttributes.class);
            backupDto.setCreated(new Date(basicFileAttributes.creationTime().toMillis()));

            // get env version backed up from version file in zip if applicable
            try (ZipFile zip = new ZipFile(path.toString())) {
                // zipBackupFolder stores paths relative to the backup folder, so a version file at
                // that folder's root becomes exactly this entry name.
                ZipEntry entry = zip.getEntry(VERSION_FILE_NAME);
                if (entry != null) {
                    try (InputStream fileContents = zip.getInputStream(entry);
                         BufferedReader reader = new BufferedReader(new InputStreamReader(fileContents));) {
                        // Only the first line is used; an empty entry yields a null version.
                        String version = reader.readLine();
                        backupDto.setVersion(version);
                    }
                } else { // backups with no version file are treated as version 1.1.0
                    backupDto.setVersion("1.1.0");
                }
            }


        } catch (IOException ignored) {}

        // Path and size are set even when reading attributes or the zip failed above, so an
        // unreadable zip is still listed, with no created date or version.
        backupDto.setFilePath(path.toAbsolutePath().normalize().toString());
        // File.length returns 0 if the file has vanished since it was found.
        backupDto.setFileSize(path.toFile().length());

        return backupDto;
    }

    private String getDefaultName() {
        Date now = new Date();
        // Milliseconds keep two backups started in the same second from sharing a name; a new
        // formatter per call avoids sharing a SimpleDateFormat across threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");

        String dateFormatted = sdf.format(now);

        return String.format(BACKUP_NAME_FORMAT, UpdateServiceListener.CURRENT_VERSION, dateFormatted, BACKUP_FILE_TYPE);
    }

    public void backupEnvironetVersion(File backupDir) throws IOException {
        // Written at the folder root so it becomes the root "version" zip entry.
        File versionFile = new File(backupDir.getPath() + "/" + VERSION_FILE_NAME);
        FileUtils.write(versionFile, UpdateServiceListener.CURRENT_VERSION, "UTF-8");
    }

    public void backupNiagara(File backupDir, boolean includeHistories) throws IOException {

        // Relative to the working directory, like the dump executable path.
        File stationsDir = new File("../../niagara/daemonhome/stations");

        // Directories are always accepted so copying recurses into them; only files whose
        // extension is hdb in any case are dropped, e.g. "a.HDB" is skipped and "a.xml" kept.
        FileFilter filter = (file) -> {
            if (!file.isDirectory()) {
                return !FilenameUtils.getExtension(file.getName())
                        .equalsIgnoreCase("hdb");
            }
            return true;
        };

        if (includeHistories) {
            // Copies the contents of the stations directory straight into backupDir, so station
            // folders sit at the zip root beside "version" and "filestore".
            FileUtils.copyDirectory(stationsDir, backupDir);
        } else {
            FileUtils.copyDirectory(stationsDir, backupDir, filter);
        }
    }

    public void backupFileStore(File backupDir) throws IOException {
        File fileStoreDir = new File(JndiService.FILE_STORE_LOCATION);

        // A missing file store is skipped without error and the backup goes on.
        if (fileStoreDir.exists()) {
            File fileStoreBackupDir = new File(backupDir.getPath() + "/filestore");
            FileUtils.copyDirectory(fileStoreDir, fileStoreBackupDir);
        }
    }

    public void backupDatabase(File backupDir) throws IOException, InterruptedException {
        ComboPooledDataSource dbContext = JdbcService.getDbContext();

        String databaseUsername = dbContext.getUser();
        String databasePassword = dbContext.getPassword();

        // Space-joined command split on whitespace by exec, so a user name or path
        // containing spaces breaks the arguments.
        String command = MARIADB_DUMP_EXE_PATH +
                " -u" + databaseUsername +
                " -B " + JdbcService.getDatabaseName() +
                " --add-drop-database" +
                " --result-file=" + backupDir.toString() + "/dump.sql";

        // Passing an env array replaces the child's whole environment, so the current variables
        // are copied over. Any existing MYSQL_PWD is dropped and the pool password added, which
        // keeps it off the command line.
        List<String> env = new ArrayList<>();
        System.getenv().forEach((key, value) -> {
            if (!key.equals("MYSQL_PWD")) {
                env.add(key + "=" + value);
            }
        });
        env.add("MYSQL_PWD=" + databasePassword);

        Process process = Runtime.getRuntime().exec(command, env.toArray(new String[0]));
        // Blocks until mariadb-dump exits; a non-zero exit code marks failure.
        int processComplete = process.waitFor();

        if (processComplete != 0) {
            BackupRestoreUtils.throwProcessException("Error creating database backup.", process);
        }
    }

    public void zipBackupFolder(File backupDir) {
        // The zip is written beside the folder, e.g. "x/B" becomes "x/B.zip"; the folder itself is
        // left in place.
        String zipFilePath = backupDir.toString() + BACKUP_FILE_TYPE;

        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFilePath));
             java.util.stream.Stream<Path> paths = java.nio.file.Files.walk(backupDir.toPath())) {
            paths.forEach(path -> {
                try {
                    Path relativePath = backupDir.toPath().relativize(path);
                    File file = path.toFile();

                    // Only empty directories need explicit entries; non-empty ones are implied by
                    // their files' paths.
                    if (file.isDirectory()) {
                        File[] files = file.listFiles();
                        if (files == null || files.length == 0) {
                            // Uses '/' as the zip format expects, whatever the platform separator.
                            zos.putNextEntry(new ZipEntry(relativePath.toString().replace(File.separatorChar, '/') + "/"));
                            zos.closeEntry();
                        }
                    } else {
                        zos.putNextEntry(new ZipEntry(relativePath.toString().replace(File.separatorChar, '/')));
                        // Reads each whole file into memory before writing it.
                        zos.write(java.nio.file.Files.readAllBytes(path));
                        zos.closeEntry();
                    }
                } catch (IOException e) {
                    // forEach cannot throw checked exceptions, so the IOException is wrapped; it
                    // ends the walk, and the outer try still closes both resources.
                    throw new RuntimeException("Error zipping backup file.", e);
                }
            });
        } catch (IOException e) {
            throw new RuntimeException("Error zipping backup file.", e);
        }
    }

    public void saveStation() {
        StationDto stationDto = new StationDto();
        stationDto.setAction(StationDto.Action.SAVE.name());
        // Targets the station with id "primary"; what saving does is up to StationService.
        stationDto.setStationId("primary");

        stationService.performStationAction(stationDto);
    }

    /**
     * Sole constructor, so Spring injects both services through it.
     */
    public BackupService(JobBatchService jobBatchService, StationService stationService) {
        this.jobBatchService = jobBatchService;
        this.stationService = stationService;
    }
}
