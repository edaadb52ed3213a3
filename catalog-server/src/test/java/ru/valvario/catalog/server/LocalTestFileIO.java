package ru.valvario.catalog.server;

import org.apache.iceberg.Files;
import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.io.OutputFile;
import org.apache.iceberg.io.PositionOutputStream;
import org.apache.iceberg.io.SeekableInputStream;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.Map;

/**
 * The client side FileIO for the tests: reads and writes the {@code local:///} locations of the
 * server's local file system under the same root folder, as Trino's local file system does.
 */
public class LocalTestFileIO
        implements FileIO
{
    public static final String ROOT = "test.local-root";

    private Path root;

    @Override
    public void initialize(Map<String, String> properties)
    {
        // A missing property makes Path.of throw NullPointerException, so a misconfigured client
        // fails here rather than on first use.
        root = Path.of(properties.get(ROOT));
    }

    private File file(String location)
    {
        URI uri = URI.create(location);
        if (!"local".equals(uri.getScheme())) {
            throw new IllegalArgumentException("Not a local location: " + location);
        }
        return root.resolve(uri.getPath().replaceFirst("^/+", "")).toFile();
    }

    @Override
    public InputFile newInputFile(String location)
    {
        InputFile file = Files.localInput(file(location));
        // Length, stream and existence come from the resolved local file; only location() is
        // overridden to report the URI the caller passed in.
        return new InputFile()
        {
            @Override
            public long getLength()
            {
                return file.getLength();
            }

            @Override
            public SeekableInputStream newStream()
            {
                return file.newStream();
            }

            @Override
            public String location()
            {
                return location;
            }

            @Override
            public boolean exists()
            {
                return file.exists();
            }
        };
    }

    @Override
    public OutputFile newOutputFile(String location)
    {
        File target = file(location);
        OutputFile file = Files.localOutput(target);
        return new OutputFile()
        {
            @Override
            public PositionOutputStream create()
            {
                // Creates any missing parent folders before the stream opens; the mkdirs result is
                // ignored, so folders that already exist are fine.
                target.getParentFile().mkdirs();
                return file.create();
            }

            @Override
            public PositionOutputStream createOrOverwrite()
            {
                target.getParentFile().mkdirs();
                return file.createOrOverwrite();
            }

            @Override
            public String location()
            {
                return location;
            }

            @Override
            public InputFile toInputFile()
            {
                return newInputFile(location);
            }
        };
    }

    @Override
    public void deleteFile(String location)
    {
        try {
            // A missing file is not an error. The IOException is wrapped because FileIO.deleteFile
            // declares no checked exceptions.
            java.nio.file.Files.deleteIfExists(file(location).toPath());
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
