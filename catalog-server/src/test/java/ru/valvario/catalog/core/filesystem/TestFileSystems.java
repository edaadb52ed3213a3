/*
 * Tests file-system registration against one shared server whose resource directory is a temporary
 * folder. The local test takes a file system through create, read, check, rename, rejected creates
 * and updates, a failed ownership grant and deletion. The second test runs S3 and HDFS file
 * systems on S3Proxy and an in-process MiniDFSCluster, and builds an Iceberg catalog on each. The
 * resource directory lets the HDFS file system load a core-site.xml by file name alone. tearDown
 * closes the server and then deletes that folder.
 */
package ru.valvario.catalog.core.filesystem;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.io.MoreFiles;
import com.google.common.io.RecursiveDeleteOption;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import ru.valvario.catalog.server.TestingCatalogServer;
import ru.valvario.catalog.server.TestingS3Proxy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.valvario.catalog.server.TestingCatalogServer.ADMIN;
import static ru.valvario.catalog.server.TestingS3Proxy.ACCESS_KEY;
import static ru.valvario.catalog.server.TestingS3Proxy.SECRET_KEY;

public class TestFileSystems
{
    /**
     * Given to the server as resource-dir; the HDFS test writes core-site.xml here and refers to
     * it only by name.
     */
    private static Path resourceDir;
    private static TestingCatalogServer server;

    @BeforeAll
    public static void setUp()
            throws IOException
    {
        resourceDir = Files.createTempDirectory("catalog-resources");
        server = new TestingCatalogServer(Map.of("resource-dir", resourceDir.toString()));
    }

    @AfterAll
    public static void tearDown()
            throws Exception
    {
        server.close();
        // ALLOW_INSECURE lets Guava delete the folder even where the file system offers no secure
        // directory stream; without it, deleteRecursively would throw
        // InsecureRecursiveDeleteException there.
        MoreFiles.deleteRecursively(resourceDir, RecursiveDeleteOption.ALLOW_INSECURE);
    }

    @Test
    public void testLocalFileSystem(@TempDir Path root)
            throws IOException
    {
        // root is a JUnit temporary folder, so it exists and the create passes the folder check.
        server.json("POST", "/v1/file-systems", Map.of(
                "file-system-name", "local_fs",
                "type", "local",
                "description", "a folder",
                "properties", Map.of("root-path", root.toString())));

        JsonNode info = server.json("GET", "/v1/file-systems/local_fs", null);
        assertEquals("LOCAL", info.get("type").asText());
        assertEquals("a folder", info.get("description").asText());
        assertEquals(root.toString(), info.get("properties").get("root-path").asText());
        assertEquals("local_fs", server.json("GET", "/v1/file-systems", null).get("items").get(0).get("file-system-name").asText());
        assertTrue(server.json("GET", "/v1/file-systems/local_fs/check", null).get("success").asBoolean());

        // The rename goes through "file-system-name" wrapped in a {"value": ...} object, in the
        // same request as the new description.
        server.json("POST", "/v1/file-systems/local_fs", Map.of(
                "file-system-name", Map.of("value", "local_fs2"),
                "description", Map.of("value", "renamed")));
        info = server.json("GET", "/v1/file-systems/local_fs2", null);
        assertEquals("renamed", info.get("description").asText());
        assertEquals(404, server.request("GET", "/v1/file-systems/local_fs", null).statusCode());

        // a root path that is no folder is refused, on create and on update
        assertEquals(400, server.request("POST", "/v1/file-systems", Map.of(
                "file-system-name", "bad_fs",
                "type", "local",
                "properties", Map.of("root-path", root.resolve("missing").toString()))).statusCode());
        // An update that sets a missing root is rejected with 400 as well, so updated-properties
        // go through the same folder check as a create.
        assertEquals(400, server.request("POST", "/v1/file-systems/local_fs2", Map.of(
                "updated-properties", Map.of("root-path", root.resolve("missing").toString()))).statusCode());
        // A create that reuses the name local_fs2 gives 409 rather than replacing the existing
        // file system.
        assertEquals(409, server.request("POST", "/v1/file-systems", Map.of(
                "file-system-name", "local_fs2",
                "type", "local",
                "properties", Map.of("root-path", root.toString()))).statusCode());

        // an ownership grant whose rebuild fails keeps the old owner
        server.json("POST", "/v1/principals", Map.of("principal-name", "fs_admins", "principal-type", "role"));
        // Removing the root folder makes rebuilding the file system fail, and the grant below
        // depends on that rebuild.
        Files.delete(root);
        assertEquals(400, server.request("POST", "/v1/security/grant-ownership", Map.of(
                "securable", Map.of("file-system-name", "local_fs2"), "new-owner-name", "fs_admins")).statusCode());
        // The owner is still ADMIN, so the failed grant changed nothing.
        assertEquals(ADMIN, server.json("GET", "/v1/file-systems/local_fs2", null).get("owner").asText());

        // The delete is sent through json and its response is not checked; the GET below confirms
        // the removal.
        server.json("DELETE", "/v1/file-systems/local_fs2", null);
        assertEquals(404, server.request("GET", "/v1/file-systems/local_fs2", null).statusCode());
        // findValuesAsText gathers the field from every item, so an empty list means the listing
        // has no names left.
        assertEquals(List.of(), server.json("GET", "/v1/file-systems", null).get("items").findValuesAsText("file-system-name"));
    }

    /**
     * An S3 file system on S3Proxy and an HDFS one on a MiniDFSCluster pass their check, and so does
     * an Iceberg catalog on each, whose check reads the storage.
     */
    @Test
    public void testS3AndHdfsFileSystems(@TempDir Path temp)
            throws Exception
    {
        // The S3 store lives under temp/s3 and is closed in the finally block.
        TestingS3Proxy s3Proxy = new TestingS3Proxy(temp.resolve("s3"));
        Configuration hadoopConf = new Configuration();
        // Points MiniDFSCluster at a folder under the JUnit temp dir, so the cluster keeps its
        // data there.
        hadoopConf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, temp.resolve("hdfs").toString());
        // Stays null until the cluster is built, so the finally block skips shutdown when build
        // throws.
        MiniDFSCluster hdfs = null;
        try {
            hdfs = new MiniDFSCluster.Builder(hadoopConf).numDataNodes(1).build();
            server.json("POST", "/v1/file-systems", Map.of(
                    "file-system-name", "s3_fs",
                    "type", "s3",
                    "properties", Map.of("endpoint", s3Proxy.endpoint(), "access-key", ACCESS_KEY, "secret-key", SECRET_KEY)));
            // the secret key is named, never shown
            JsonNode s3Info = server.json("GET", "/v1/file-systems/s3_fs", null);
            // redactedProperties is a JSON array, and only its first entry is checked.
            assertEquals("secret-key", s3Info.get("redactedProperties").get(0).asText());
            assertFalse(s3Info.get("properties").has("secret-key"));

            // The /warehouse folder is created up front, so the HDFS catalog's location exists
            // when its check reads the storage.
            hdfs.getFileSystem().mkdirs(new org.apache.hadoop.fs.Path("/warehouse"));
            // The config sets fs.defaultFS to the cluster's URI and must be written before the
            // file system that names it is registered.
            Files.writeString(resourceDir.resolve("core-site.xml"), """
                    <configuration>
                      <property><name>fs.defaultFS</name><value>%s</value></property>
                    </configuration>
                    """.formatted(hdfs.getURI()));
            server.json("POST", "/v1/file-systems", Map.of(
                    "file-system-name", "hdfs_fs",
                    "type", "hdfs",
                    "properties", Map.of("config-resources", "core-site.xml")));

            // The same steps run for both types, with names built from the type: "s3" gives s3_fs
            // and s3_catalog.
            for (String type : List.of("s3", "hdfs")) {
                assertTrue(server.json("GET", "/v1/file-systems/" + type + "_fs/check", null).get("success").asBoolean());
                server.json("POST", "/v1/iceberg-catalogs", Map.of(
                        "catalog-name", type + "_catalog",
                        "file-system-name", type + "_fs",
                        "file-system-location", type.equals("s3") ? "s3://bucket/warehouse" : hdfs.getURI() + "/warehouse"));
                assertTrue(server.json("GET", "/v1/iceberg-catalogs/" + type + "_catalog/check", null).get("success").asBoolean());
            }
        }
        finally {
            // Shuts the cluster down only if it was built, and the S3 proxy is closed after it
            // either way.
            if (hdfs != null) {
                hdfs.shutdown();
            }
            s3Proxy.close();
        }
    }
}
