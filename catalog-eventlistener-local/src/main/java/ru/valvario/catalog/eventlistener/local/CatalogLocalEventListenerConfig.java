/*
 * Holds the local event listener's settings: where log files go, how large each file may grow and
 * how many are kept, plus four switches for the event categories. Each setting is bound through an
 * airlift @Config setter keyed by one of the package-level name constants. validateProperties
 * reads the raw property map under those same keys, trims the directory in place and returns the
 * first problem found. Binding therefore sees the trimmed directory only when the caller runs
 * validation on the map first.
 */
package ru.valvario.catalog.eventlistener.local;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigDescription;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import ru.valvario.catalog.plugin.common.config.ConfigParameterMetadata;

/**
 * Settings bound from plugin properties. Log directory and file have no defaults; file size and
 * count default to 100 MB and 5.
 */
public class CatalogLocalEventListenerConfig
{
    static final String LOG_DIRECTORY = "log-directory";
    static final String LOG_FILE = "log-file";
    static final String MAX_FILE_SIZE_MB = "max-file-size-mb";
    static final String MAX_FILES_COUNT = "max-files";

    static final String AUTHENTICATION_LOGGING_ENABLED = "authentication-events-logging.enabled";
    static final String AUTHORIZATION_LOGGING_ENABLED = "authorization-events-logging.enabled";
    static final String LIFECYCLE_LOGGING_ENABLED = "lifecycle-events-logging.enabled";
    static final String OBJECT_MANAGEMENT_LOGGING_ENABLED = "object-management-events-logging.enabled";

    /**
     * Stays null until the setter runs, because there is no default; the same holds for logFile.
     */
    private String logDirectory;
    private String logFile;
    /**
     * Measured in megabytes, as the key name says; 100 here means 100 MB per file before the next
     * one is used.
     */
    private int maxFileSizeMb = 100;
    private int maxFiles = 5;

    /**
     * All four event categories are logged unless switched off.
     */
    private boolean authenticationEventsLoggingEnabled = true;
    private boolean authorizationEventsLoggingEnabled = true;
    private boolean lifecycleEventsLoggingEnabled = true;
    private boolean objectManagementEventsLoggingEnabled = true;

    public String getLogDirectory()
    {
        return logDirectory;
    }

    public String getLogFile()
    {
        return logFile;
    }

    public int getMaxFileSizeMb()
    {
        return maxFileSizeMb;
    }

    public int getMaxFiles()
    {
        return maxFiles;
    }

    public boolean isAuthenticationEventsLoggingEnabled()
    {
        return authenticationEventsLoggingEnabled;
    }

    public boolean isAuthorizationEventsLoggingEnabled()
    {
        return authorizationEventsLoggingEnabled;
    }

    public boolean isLifecycleEventsLoggingEnabled()
    {
        return lifecycleEventsLoggingEnabled;
    }

    public boolean isObjectManagementEventsLoggingEnabled()
    {
        return objectManagementEventsLoggingEnabled;
    }

    /**
     * Stores the value exactly as given; any trimming comes only from validateProperties rewriting
     * the map beforehand. The order values on the eight setters run 0 to 7 in the same sequence as
     * the key constants.
     */
    @Config(LOG_DIRECTORY)
    @ConfigDescription("Log file directory")
    @ConfigParameterMetadata(
            required = true,
            order = 0
    )
    public CatalogLocalEventListenerConfig setLogDirectory(String logDirectory)
    {
        this.logDirectory = logDirectory;
        return this;
    }

    @Config(LOG_FILE)
    @ConfigDescription("Log file base name")
    @ConfigParameterMetadata(
            required = true,
            order = 1
    )
    public CatalogLocalEventListenerConfig setLogFile(String logFile)
    {
        this.logFile = logFile;
        return this;
    }

    /**
     * No range check happens in this setter or the next; the at-least-1 rule for size and count is
     * enforced only by validateProperties.
     */
    @Config(MAX_FILE_SIZE_MB)
    @ConfigDescription("Maximum file size in megabytes")
    @ConfigParameterMetadata(
            hasDefaultValue = true,
            order = 2
    )
    public CatalogLocalEventListenerConfig setMaxFileSizeMb(int value)
    {
        this.maxFileSizeMb = value;
        return this;
    }

    @Config(MAX_FILES_COUNT)
    @ConfigDescription("Maximum log files count")
    @ConfigParameterMetadata(
            hasDefaultValue = true,
            order = 3
    )
    public CatalogLocalEventListenerConfig setMaxFiles(int value)
    {
        this.maxFiles = value;
        return this;
    }

    @Config(AUTHENTICATION_LOGGING_ENABLED)
    @ConfigDescription("Enable logging of authentication events")
    @ConfigParameterMetadata(
            hasDefaultValue = true,
            order = 4
    )
    public CatalogLocalEventListenerConfig setAuthenticationEventsLoggingEnabled(boolean value)
    {
        this.authenticationEventsLoggingEnabled = value;
        return this;
    }

    /**
     * Returns void, unlike the four setters above, so calls to it cannot be chained.
     */
    @Config(AUTHORIZATION_LOGGING_ENABLED)
    @ConfigDescription("Enable logging of authorization events")
    @ConfigParameterMetadata(
            hasDefaultValue = true,
            order = 5
    )
    public void setAuthorizationEventsLoggingEnabled(boolean authorizationEventsLoggingEnabled)
    {
        this.authorizationEventsLoggingEnabled = authorizationEventsLoggingEnabled;
    }

    @Config(LIFECYCLE_LOGGING_ENABLED)
    @ConfigDescription("Enable logging of lifecycle events")
    @ConfigParameterMetadata(
            hasDefaultValue = true,
            order = 6
    )
    public void setLifecycleEventsLoggingEnabled(boolean lifecycleEventsLoggingEnabled)
    {
        this.lifecycleEventsLoggingEnabled = lifecycleEventsLoggingEnabled;
    }

    @Config(OBJECT_MANAGEMENT_LOGGING_ENABLED)
    @ConfigDescription("Enable logging of object management events")
    @ConfigParameterMetadata(
            hasDefaultValue = true,
            order = 7
    )
    public void setObjectManagementEventsLoggingEnabled(boolean objectManagementEventsLoggingEnabled)
    {
        this.objectManagementEventsLoggingEnabled = objectManagementEventsLoggingEnabled;
    }

    /**
     * Checks the raw property map before binding and returns the first problem found, or empty
     * when all is valid. It writes the trimmed directory back into the map, so binding sees the
     * trimmed value. The log file name is checked for blank but not rewritten.
     */
    public static Optional<String> validateProperties(Map<String, String> mutableConfig)
    {
        // A null here means the key is absent; it gets the same empty message as a blank value.
        String rootPathString = mutableConfig.get(LOG_DIRECTORY);

        if (rootPathString == null || rootPathString.trim().isEmpty()) {
            return Optional.of(String.format("\"%s\" cannot be empty", LOG_DIRECTORY));
        }

        // For example, "  /var/log/x  " becomes "/var/log/x", and both the directory test and the
        // later write-back use the trimmed form.
        rootPathString = rootPathString.trim();

        // The directory must already exist; nothing here creates it.
        if (!Files.isDirectory(Path.of(rootPathString))) {
            return Optional.of(String.format(
                    "\"%s\" with value \"%s\" doesn't exist or is not a directory", LOG_DIRECTORY, rootPathString));
        }
        // The map is changed here even if a later check fails, so the caller's map keeps the
        // trimmed directory either way.
        mutableConfig.put(LOG_DIRECTORY, rootPathString);

        // Only blankness is tested; the name is not trimmed, and it is not checked against the
        // directory.
        String logFileName = mutableConfig.get(LOG_FILE);
        if (logFileName == null || logFileName.trim().isEmpty()) {
            return Optional.of(String.format("\"%s\" cannot be empty", LOG_FILE));
        }

        // Absent keys pass and keep their defaults. A present value must parse as an int and be at
        // least 1; "0" and "-5" are rejected.
        if (mutableConfig.containsKey(MAX_FILE_SIZE_MB)) {
            int maxFileSizeMb;
            try {
                // parseInt does not trim, so " 10" fails and is reported as unparseable. Values
                // beyond int range, such as 2147483648, also fail here.
                maxFileSizeMb = Integer.parseInt(mutableConfig.get(MAX_FILE_SIZE_MB));
            }
            catch (NumberFormatException e) {
                // A key that is present but mapped to null makes parseInt throw
                // NumberFormatException, so the message ends with "null".
                return Optional.of(String.format("Cannot parse \"%s\" parameter: %s", MAX_FILE_SIZE_MB, mutableConfig.get(MAX_FILE_SIZE_MB)));
            }

            // This check only runs after a successful parse; for example, "0" parses to 0 and is
            // rejected here with the at-least-1 message.
            if (maxFileSizeMb <= 0) {
                return Optional.of(String.format("%s: must be greater than or equal to 1", MAX_FILE_SIZE_MB));
            }
        }

        // Same rule as file size: optional, must be an integer, at least 1.
        if (mutableConfig.containsKey(MAX_FILES_COUNT)) {
            int maxFilesCount;
            try {
                // Parsing follows the same rules as the file size, so " 5" and "five" both end in
                // the parse message.
                maxFilesCount = Integer.parseInt(mutableConfig.get(MAX_FILES_COUNT));
            }
            catch (NumberFormatException e) {
                return Optional.of(String.format("Cannot parse \"%s\" parameter: %s", MAX_FILES_COUNT, mutableConfig.get(MAX_FILES_COUNT)));
            }

            if (maxFilesCount <= 0) {
                return Optional.of(String.format("%s: must be greater than or equal to 1", MAX_FILES_COUNT));
            }
        }

        // Reached only when every check above passed; the boolean switches are not examined and
        // are left to binding.
        return Optional.empty();
    }
}
