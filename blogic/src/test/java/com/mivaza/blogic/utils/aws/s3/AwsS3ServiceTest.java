/*
 * Runs the firmware repository service against the S3 endpoint of the test context. It uploads
 * under a fresh folder, lists image versions, reads with and without the object cache, downloads
 * by presigned URL and deletes. The bucket comes from the program's properties, and a second
 * bucket is created over plain HTTP at the aws.s3.endpoint address.
 */
package com.mivaza.blogic.utils.aws.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.mivaza.api.client.model.repository.FirmwareVersionDto;
import com.mivaza.blogic.LmsContextTestBase;
import com.mivaza.blogic.common.LMSPropertiesService;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The firmware repository on the S3 stand-in (stubs/s3). */
class AwsS3ServiceTest extends LmsContextTestBase {

    @Autowired
    private AwsS3Service s3;
    @Autowired
    private LMSPropertiesService properties;

    @Test
    void uploadListGetPresignDelete() throws Exception {
        String bucket = properties.getProperty("firmware.version.s3repo.bucketName").getValue();
        // Every key below sits under this folder, and the listing is scoped to it.
        String folder = "t" + unique(9);
        String key = "versions/" + folder + "/SM01/rel-1.7/idu-fw-1.7.bin";
        upload(bucket, key, "image one");
        // A non-image file beside the release folder, which the listing is expected to skip.
        upload(bucket, "versions/" + folder + "/SM01/readme.txt", "not an image");

        List<FirmwareVersionDto> versions = s3.listImageVersions(bucket, "versions/" + folder + "/").getItems();
        assertEquals(1, versions.size());
        // The location is the key's path after versions/, without the file name.
        assertEquals(folder + "/SM01/rel-1.7", versions.get(0).getImageLocation());
        assertEquals("idu-fw-1.7.bin", versions.get(0).getImageName());

        assertEquals("image one", new String(s3.getCachedObject(bucket, key)));
        upload(bucket, key, "image two");
        // getCachedObject still returns the first upload after the overwrite, while getObject
        // reads the current one.
        assertEquals("image one", new String(s3.getCachedObject(bucket, key)), "cached copy");
        assertEquals("image two", new String(s3.getObject(bucket, key)));
        // the same key in another bucket has a cache entry of its own
        String other = "lms-firmware-other";
        // A bodiless PUT on the bucket path creates the second bucket.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(System.getProperty("aws.s3.endpoint") + "/" + other))
                .PUT(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding());
        upload(other, key, "other image");
        assertEquals("other image", new String(s3.getCachedObject(other, key)));

        // The presigned download returns the latest upload, not the cached copy.
        HttpResponse<byte[]> download = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(s3.generatePresignedURL(bucket, key, 60_000))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, download.statusCode());
        assertArrayEquals("image two".getBytes(), download.body());

        s3.deleteObject(bucket, key);
        // After deleting, a direct read fails with status 404.
        assertEquals(404, assertThrows(AmazonS3Exception.class, () -> s3.getObject(bucket, key)).getStatusCode());
    }

    private void upload(String bucket, String key, String content) {
        byte[] bytes = content.getBytes();
        s3.uploadObject(bucket, key, new ByteArrayInputStream(bytes), bytes.length);
    }
}
