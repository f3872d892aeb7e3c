// Stand-in for the host's ExecuteShellCommandChange: runs a program as a real process, with a real timeout.
package liquibase.change.core;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import liquibase.database.Database;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.resource.ResourceAccessor;

public class ExecuteShellCommandChange {
    protected List<String> finalCommandArray;
    private ResourceAccessor resourceAccessor;
    private String executable;
    private String timeout;

    public void setResourceAccessor(ResourceAccessor resourceAccessor) {
        this.resourceAccessor = resourceAccessor;
    }

    public void setExecutable(String executable) {
        this.executable = executable;
    }

    /** In seconds; -1 waits as long as the process runs. */
    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    protected List<String> createFinalCommandArray(Database database) {
        List<String> commandArray = new ArrayList<>();
        commandArray.add(executable);
        return commandArray;
    }

    public void executeCommand(Database database) throws Exception {
        File stdout = File.createTempFile("shell-command-", ".out");
        File stderr = File.createTempFile("shell-command-", ".err");
        try {
            Process process = new ProcessBuilder(finalCommandArray).redirectOutput(stdout).redirectError(stderr).start();
            // Only a plain number of seconds parses here. Liquibase's change also takes a unit
            // suffix such as 5m.
            long seconds = Long.parseLong(timeout);
            if (seconds < 0) {
                process.waitFor();
            } else if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new TimeoutException("'" + executable + "' did not end within " + timeout + " seconds");
            }
            processResult(process.exitValue(), Files.readString(stdout.toPath()), Files.readString(stderr.toPath()), database);
        } finally {
            stdout.delete();
            stderr.delete();
        }
    }

    protected void processResult(int returnCode, String stdout, String stderr, Database database) {
        if (returnCode != 0) {
            throw new UnexpectedLiquibaseException("'" + executable + "' ended with return code " + returnCode
                    + ":\n" + stdout + "\n" + stderr);
        }
    }
}
