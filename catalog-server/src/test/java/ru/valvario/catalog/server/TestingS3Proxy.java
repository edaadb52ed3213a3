/*
 * Runs S3Proxy on a loopback port picked at start, backed by the jclouds filesystem blob store
 * rooted at the given folder, and accepts V2 or V4 signatures made with the fixed access key pair.
 * The constructor blocks until the proxy reports STARTED. endpoint then gives its URL, and close
 * stops the proxy before closing the blob store context.
 */
package ru.valvario.catalog.server;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * S3Proxy on localhost over a folder, with one bucket named "bucket".
 */
public final class TestingS3Proxy
        implements AutoCloseable
{
    public static final String ACCESS_KEY = "access";
    public static final String SECRET_KEY = "secret-key";

    private final BlobStoreContext context;
    private final S3Proxy s3;

    public TestingS3Proxy(Path dir)
            throws Exception
    {
        // The jclouds filesystem store treats each subfolder of its base directory as a bucket, so
        // creating this folder is what makes "bucket" exist.
        Files.createDirectories(dir.resolve("bucket"));
        Properties blobStore = new Properties();
        blobStore.setProperty("jclouds.filesystem.basedir", dir.toString());
        context = ContextBuilder.newBuilder("filesystem").overrides(blobStore).build(BlobStoreContext.class);
        s3 = S3Proxy.builder()
                .blobStore(context.getBlobStore())
                .endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, ACCESS_KEY, SECRET_KEY)
                // Trino's S3 client sends headers that S3Proxy does not know
                .ignoreUnknownHeaders(true)
                .build();
        s3.start();
        // Waits with no time limit until the proxy reports STARTED, so that endpoint reports the
        // port the proxy actually bound.
        while (!s3.getState().equals("STARTED")) {
            Thread.sleep(10);
        }
    }

    public String endpoint()
    {
        return "http://127.0.0.1:" + s3.getPort();
    }

    @Override
    public void close()
            throws Exception
    {
        s3.stop();
        context.close();
    }
}
