/*
 * Adapts a catalog file system to Iceberg's FileIO by passing path strings to it and wrapping what
 * it returns in the private adapter classes below. Reads go from newInputFile to
 * CatalogIcebergInputFile, whose newStream yields a CatalogIcebergSeekableInputStream. Writes go
 * from newOutputFile to CatalogIcebergOutputFile, whose create yields a
 * CatalogIcebergPositionOutputStream. Every adapter keeps using the single file system held by
 * this FileIO. Each adapter catches IOException at its own edge, so Iceberg code above it sees
 * only unchecked exceptions.
 */
package ru.valvario.catalog.iceberg.io;

import com.google.common.io.CountingOutputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;

import org.apache.iceberg.exceptions.AlreadyExistsException;
import org.apache.iceberg.exceptions.NotFoundException;
import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.io.OutputFile;
import org.apache.iceberg.io.PositionOutputStream;
import org.apache.iceberg.io.SeekableInputStream;

import ru.valvario.catalog.spi.filesystem.CatalogFileSystem;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemInputFile;
import ru.valvario.catalog.spi.filesystem.CatalogFileSystemInputStream;

import static java.util.Objects.requireNonNull;

/**
 * Iceberg FileIO over one catalog file system. Checked IOExceptions become UncheckedIOException,
 * and a missing file becomes Iceberg's NotFoundException. Closing it closes the file system.
 */
public class CatalogIcebergFileIO
        implements FileIO
{
    private final CatalogFileSystem fileSystem;

    public CatalogIcebergFileIO(CatalogFileSystem fileSystem)
    {
        this.fileSystem = requireNonNull(fileSystem, "fileSystem");
    }

    /**
     * The file system behind this FileIO, for operations that work on files directly.
     */
    public CatalogFileSystem fileSystem()
    {
        return fileSystem;
    }

    @Override
    public InputFile newInputFile(String path)
    {
        // fileSystem.newInputFile declares no checked exception here, so a missing file is
        // reported later, by getLength or newStream.
        return new CatalogIcebergInputFile(fileSystem.newInputFile(path));
    }

    @Override
    public InputFile newInputFile(String path, long length)
    {
        // A known length spares the file system a size lookup.
        return new CatalogIcebergInputFile(fileSystem.newInputFile(path, length));
    }

    @Override
    public OutputFile newOutputFile(String path)
    {
        // Only the path is kept. The file system's output file is first requested when create() is
        // called.
        return new CatalogIcebergOutputFile(fileSystem, path);
    }

    @Override
    public void deleteFile(String path)
    {
        try {
            // Any IOException, a missing file included, becomes UncheckedIOException; deletes get
            // no NotFoundException mapping.
            fileSystem.deleteFile(path);
        }
        catch (IOException e) {
            throw new UncheckedIOException("Failed to delete file: " + path, e);
        }
    }

    /**
     * Deletes the directory with everything below it.
     */
    public void deleteDirectory(String path)
    {
        try {
            fileSystem.deleteDirectory(path);
        }
        catch (IOException e) {
            throw new UncheckedIOException("Failed to delete directory: " + path, e);
        }
    }

    @Override
    public void close()
    {
        // No try block is needed because fileSystem.close() declares no checked exception.
        fileSystem.close();
    }

    private static boolean isFileNotFound(IOException e)
    {
        // Accepts both the java.io and the java.nio exception for a missing file; any other
        // IOException is treated as a generic failure by the callers.
        return e instanceof FileNotFoundException || e instanceof NoSuchFileException;
    }

    private static class CatalogIcebergInputFile
            implements InputFile
    {
        private final CatalogFileSystemInputFile inputFile;

        CatalogIcebergInputFile(CatalogFileSystemInputFile inputFile)
        {
            this.inputFile = inputFile;
        }

        @Override
        public long getLength()
        {
            try {
                return inputFile.length();
            }
            catch (IOException e) {
                // A missing file becomes NotFoundException, keeping the original exception as its
                // cause, so callers can tell absence apart from other read failures.
                if (isFileNotFound(e)) {
                    throw new NotFoundException(e, "File does not exist: %s", location());
                }
                throw new UncheckedIOException("Failed to get length of file: " + location(), e);
            }
        }

        @Override
        public SeekableInputStream newStream()
        {
            try {
                return new CatalogIcebergSeekableInputStream(inputFile.newStream());
            }
            catch (IOException e) {
                if (isFileNotFound(e)) {
                    // Same mapping as getLength: a missing file becomes NotFoundException and
                    // anything else becomes UncheckedIOException.
                    throw new NotFoundException(e, "Failed to open input stream for file: %s", location());
                }
                throw new UncheckedIOException("Failed to open input stream for file: " + location(), e);
            }
        }

        @Override
        public String location()
        {
            return inputFile.location();
        }

        @Override
        public boolean exists()
        {
            try {
                // Unlike getLength and newStream, every IOException here becomes
                // UncheckedIOException, a missing-file one included.
                return inputFile.exists();
            }
            catch (IOException e) {
                throw new UncheckedIOException("Failed to check existence of file: " + location(), e);
            }
        }

        @Override
        public String toString()
        {
            return inputFile.toString();
        }
    }

    private static class CatalogIcebergOutputFile
            implements OutputFile
    {
        private final CatalogFileSystem fileSystem;
        private final String path;

        CatalogIcebergOutputFile(CatalogFileSystem fileSystem, String path)
        {
            this.fileSystem = fileSystem;
            this.path = path;
        }

        @Override
        public PositionOutputStream create()
        {
            try {
                // Both steps run inside the try, so a failure while resolving the output file is
                // wrapped the same way as a failure in create.
                return new CatalogIcebergPositionOutputStream(fileSystem.newOutputFile(path).create());
            }
            catch (FileAlreadyExistsException e) {
                throw new AlreadyExistsException(e, "File already exists: %s", path);
            }
            catch (IOException e) {
                throw new UncheckedIOException("Failed to create file: " + path, e);
            }
        }

        /**
         * Iceberg writes every data, manifest and metadata file under a new unique name, so there
         * is never an existing file to overwrite; this is a plain create.
         */
        @Override
        public PositionOutputStream createOrOverwrite()
        {
            return create();
        }

        @Override
        public String location()
        {
            return path;
        }

        @Override
        public InputFile toInputFile()
        {
            // Builds a new input file from the same path, so its length comes from the file
            // system, not from the bytes counted by a stream made here.
            return new CatalogIcebergInputFile(fileSystem.newInputFile(path));
        }

        @Override
        public String toString()
        {
            return path;
        }
    }

    private static class CatalogIcebergSeekableInputStream
            extends SeekableInputStream
    {
        private final CatalogFileSystemInputStream stream;

        CatalogIcebergSeekableInputStream(CatalogFileSystemInputStream stream)
        {
            this.stream = stream;
        }

        @Override
        public long getPos()
                throws IOException
        {
            return stream.getPosition();
        }

        @Override
        public void seek(long newPos)
                throws IOException
        {
            // Delegates unchanged, so getPos after seek(n) reports whatever position the catalog
            // stream keeps.
            stream.seek(newPos);
        }

        @Override
        public int read()
                throws IOException
        {
            return stream.read();
        }

        @Override
        public int read(byte[] b, int off, int len)
                throws IOException
        {
            return stream.read(b, off, len);
        }

        @Override
        public void close()
                throws IOException
        {
            // Closes only the catalog stream; the file system stays open for other files.
            stream.close();
        }
    }

    /**
     * Counts the bytes written, which is the position Iceberg asks for.
     */
    private static class CatalogIcebergPositionOutputStream
            extends PositionOutputStream
    {
        private final CountingOutputStream stream;

        CatalogIcebergPositionOutputStream(OutputStream stream)
        {
            // The count starts at zero for each wrapper, so getPos is the number of bytes written
            // through this stream. For example, write(b, 0, 100) followed by write(x) gives 101.
            this.stream = new CountingOutputStream(stream);
        }

        @Override
        public long getPos()
        {
            // The count includes bytes still buffered further down, so no flush is needed before
            // asking for the position.
            return stream.getCount();
        }

        @Override
        public void write(int b)
                throws IOException
        {
            stream.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len)
                throws IOException
        {
            // CountingOutputStream adds len to the count only after the delegate write returns, so
            // a write that throws leaves the position unchanged.
            stream.write(b, off, len);
        }

        @Override
        public void flush()
                throws IOException
        {
            stream.flush();
        }

        @Override
        public void close()
                throws IOException
        {
            // CountingOutputStream is a FilterOutputStream, so this close also closes the file
            // system stream passed to the constructor.
            stream.close();
        }
    }
}
