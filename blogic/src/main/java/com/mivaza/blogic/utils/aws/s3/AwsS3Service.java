/*
 * Wraps one Amazon S3 client for the rest of the program: downloading objects whole into byte
 * arrays, optionally through an in-memory cache, uploading, deleting, generating time-limited GET
 * links, and listing firmware image files as DTOs. init builds the shared client once after Spring
 * injection, and every S3 call here goes through it. Each S3 call logs an Amazon service or client
 * failure with the private helpers and rethrows the same exception. The exceptions are
 * listImageVersions, which wraps any failure in AwsS3ServiceException, and getCachedObject, which
 * puts a cache in front of getObject.
 */
package com.mivaza.blogic.utils.aws.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.HttpMethod;
import com.amazonaws.auth.AWSCredentialsProviderChain;
import com.amazonaws.auth.EnvironmentVariableCredentialsProvider;
import com.amazonaws.auth.SystemPropertiesCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.mivaza.api.client.model.repository.FirmwareVersionDto;
import com.mivaza.api.client.model.repository.FirmwareVersionsListDto;
import com.sun.jersey.spi.resource.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Singleton
@Service("lms-aws-s3-service")
public class AwsS3Service {
    private final static Logger logger = LoggerFactory.getLogger(AwsS3Service.class);
    /**
     * Set to EU_WEST_1 in init and replaceable through setRegion.
     */
    private Region region;
    /**
     * Built once in init and shared by all S3 calls, so it is null until Spring has run init.
     */
    private AmazonS3 s3client;
    /**
     * Keyed by bucket name and object key, so the same key in two buckets has an entry each.
     */
    private Cache<String, byte[]> objectsCache;
    @Autowired
    private LmsPropertiesAWSCredentialsProvider credentialsProvider;
    /** Optional S3-compatible endpoint (e.g. a local stand-in); empty means Amazon S3 itself. */
    @Value("${aws.s3.endpoint:}")
    private String endpoint;
    /**
     * Runs after Spring has injected credentialsProvider and endpoint, both of which it reads.
     */
    @PostConstruct
    private void init(){
        // An entry expires 60 minutes after its last read or write, so an object read often stays
        // cached and a change in S3 is not seen until the entry has gone unread that long.
        objectsCache = CacheBuilder.newBuilder()
                .expireAfterAccess(60, TimeUnit.MINUTES)
                .build();

        // The chain asks the properties-service provider first; when that throws, it falls back to
        // Java system properties and then to environment variables.
        s3client = new AmazonS3Client(new AWSCredentialsProviderChain(
                credentialsProvider,
                new SystemPropertiesCredentialsProvider(),
                new EnvironmentVariableCredentialsProvider()));

        this.region = Region.getRegion(Regions.EU_WEST_1);
        s3client.setRegion(this.region);
        // Set after the region, which would otherwise replace the endpoint. Path-style, and no
        // aws-chunked uploads: s3rver would store the chunk framing as the object.
        if (!endpoint.isEmpty()) {
            s3client.setEndpoint(endpoint);
            s3client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).disableChunkedEncoding().build());
        }
    }

    /**
     * Returns the object's bytes from objectsCache and downloads them through getObject on a miss;
     * bucket "fw" and key "a/b.bin" give the cache key "fw/a/b.bin". Guava runs one load per key
     * while concurrent callers wait, and a failed load stores nothing, so the next call retries.
     * Every caller gets the same array, so changing it changes the cached copy.
     */
    public byte[] getCachedObject(final String bucketName, final String objectKey )throws IOException, AmazonClientException {
        try {
            return objectsCache.get(bucketName + "/" + objectKey, new Callable<byte[]>() {
                @Override
                public byte[] call() throws Exception {
                    logger.debug("getting and creating cache entry for object key:" + objectKey + " in s3 service");
                    return getObject(bucketName, objectKey);
                }
            });
        } catch (ExecutionException e) {
            // An IOException from the loader arrives wrapped in ExecutionException and is rethrown
            // unchecked. Amazon exceptions are unchecked, so Guava wraps them in
            // UncheckedExecutionException instead, and this catch does not handle them.
            e.printStackTrace();
            throw new RuntimeException("unable to download image:" + objectKey, e);
        }
    }

    /**
     * Reads the whole object into memory, so its size is bounded by the heap. The content stream
     * is closed in finally whether reading succeeded or failed.
     */
    public byte[] getObject(String bucketName, String objectKey) throws IOException, AmazonClientException {
        S3ObjectInputStream objectContent = null;
        // AmazonServiceException extends AmazonClientException, so it has to be caught first to
        // get the detailed log.
        try {
            logger.info("Downloading an object{} from bucket{}", objectKey, bucketName);
            com.amazonaws.services.s3.model.S3Object s3object = s3client.getObject(new GetObjectRequest(bucketName, objectKey));
            logger.info("Content-Type: " + s3object.getObjectMetadata().getContentType());
            objectContent = s3object.getObjectContent();
            return IOUtils.toByteArray(objectContent);
        } catch (AmazonServiceException ase) {
            logAmazonServiceException(ase);

            throw ase;
        } catch (AmazonClientException ace) {
            logAmazonClientException(ace);

            throw ace;
        } catch (IOException ex) {
            logger.error("Error reading object content: " + ex.getMessage());

            throw ex;
        }finally {
            if (objectContent != null)
                objectContent.close();
        }
    }

    /**
     * Lists up to 150 keys under prefix, keeps those ending in "bin" and turns each into a
     * FirmwareVersionDto. Any exception in that path is wrapped in AwsS3ServiceException.
     */
    public FirmwareVersionsListDto listImageVersions(String bucketName, String prefix){
        Predicate imagePredicate = new Predicate<S3ObjectSummary>() {
            @Override
            public boolean apply(@Nullable S3ObjectSummary s3ObjectSummary) {
                String name = s3ObjectSummary.getKey();
                // Keys that do not end in "bin", such as folder markers ending in '/', are
                // dropped.
                return name.endsWith("bin");
            }
        };
        Function<S3ObjectSummary, FirmwareVersionDto> toDto = new Function<S3ObjectSummary, FirmwareVersionDto>() {
            @Nullable
            @Override
            public FirmwareVersionDto apply(@Nullable S3ObjectSummary s3ObjectSummary) {
                final String imageKey = s3ObjectSummary.getKey();//e.g. "versions/SM01/rel_1.77/pack.bin"
                final String versions = "versions";
                // Only a leading "versions" is stripped. Other keys keep their first segment in
                // path, and the imageLocation step drops it: "other/SM01/a.bin" gives
                // imageLocation "SM01".
                String path = imageKey.replaceFirst("^" + versions, "");
                final String imageName = path.substring(path.lastIndexOf('/') + 1);
                // For "versions/SM01/rel_1.77/pack.bin": path "/SM01/rel_1.77/pack.bin", imageName
                // "pack.bin", imageLocation "SM01/rel_1.77". A key with no folder between
                // "versions" and the name, or without '/', gives an empty imageLocation.
                final String imageLocation = path.substring(path.indexOf('/') + 1, Math.max(path.indexOf('/') + 1, path.lastIndexOf('/')));
                // S3 keeps a single last-modified time, so creationDate and updateDate get the
                // same value.
                Date lastModified = s3ObjectSummary.getLastModified();

                // The id is a fresh random UUID, so the same object gets a different id in every
                // listing.
                return FirmwareVersionDto.builder()
                    .creationDate(lastModified).updateDate(lastModified).id(UUID.randomUUID().toString())
                    .imageLocation(imageLocation).imageName(imageName)
                    .build();
            }
        };
        try {
            //listing is limited to the first 150 items
            Collection<S3ObjectSummary> s3ObjectSummaries = getObjectSummaries(bucketName, prefix, 150);
            // Filtering comes before transforming, so toDto never sees a rejected key, and toList
            // gathers the result into an immutable list.
            ImmutableList<FirmwareVersionDto> firmwareVersionDtos = FluentIterable.from(s3ObjectSummaries).filter(imagePredicate).transform(toDto).toList();
            return new FirmwareVersionsListDto(firmwareVersionDtos);
        } catch (Exception ex){
            logger.error("error retrieving list of images and their locations");
            throw new AwsS3ServiceException(ex);
        }
    }
    /**
     * Fetches one listing page of at most maxResults keys under prefix, with marker and delimiter
     * left empty. No further pages are requested, so keys past that count are not returned.
     */
    private Collection<S3ObjectSummary> getObjectSummaries(String bucketName, String prefix, int maxResults) throws IOException, AmazonClientException {
        S3ObjectInputStream objectContent = null;
        try {
            logger.info("listing images in version folder: {}/{} ",bucketName,prefix);
            ObjectListing objectListing = s3client.listObjects(new ListObjectsRequest(bucketName, prefix, "", "", maxResults));
            boolean truncated = objectListing.isTruncated();
            List<S3ObjectSummary> objectSummaries = objectListing.getObjectSummaries();
            return objectSummaries;
        } catch (AmazonServiceException ase) {
            logAmazonServiceException(ase);

            throw ase;
        } catch (AmazonClientException ace) {
            logAmazonClientException(ace);

            throw ace;
        }finally {
            if (objectContent != null)
                objectContent.close();
        }
    }

    /**
     * Logs only the message, not the stack trace; the caller rethrows the exception afterwards.
     */
    private void logAmazonClientException(AmazonClientException ace) {
        logger.error("Caught an AmazonClientException, which means the s3client encountered an internal error while trying to communicate with S3, such as not being able to access the network.");
        logger.error("Error Message: " + ace.getMessage());
    }

    /**
     * Logs the status, error code, type and request ID that came back in S3's error response.
     */
    private void logAmazonServiceException(AmazonServiceException ase) {
        logger.error("Caught an AmazonServiceException, which means your request made it to Amazon S3, but was rejected with an error response for some reason.");
        logger.error("Error Message:    " + ase.getMessage());
        logger.error("HTTP Status Code: " + ase.getStatusCode());
        logger.error("AWS Error Code:   " + ase.getErrorCode());
        logger.error("Error Type:       " + ase.getErrorType());
        logger.error("Request ID:       " + ase.getRequestId());
    }

    /**
     * The length set in metadata must equal the number of bytes the stream yields. Without a
     * length the SDK would buffer the whole stream in memory to find it. An existing object with
     * the same name is replaced.
     */
    public void uploadObject(String bucketName, String objectName, InputStream inputStream, long contentLength) {
        try {
            logger.info("Uploading a new object to S3 from a file ");
            ObjectMetadata objectMetadata = new ObjectMetadata();
            objectMetadata.setContentLength(contentLength);
            s3client.putObject(new PutObjectRequest(bucketName, objectName, inputStream, objectMetadata));
        } catch (AmazonServiceException ase) {

            logAmazonServiceException(ase);

            throw ase;
        } catch (AmazonClientException ace) {

            logAmazonClientException(ace);

            throw ace;
        }
    }

    /**
     * Builds a GET link that expires durationMSec after now, so 900000 gives 15 minutes. The URL
     * is signed locally with the current credentials, so no request reaches S3, and a missing
     * object only shows once the link is used.
     */
    public String generatePresignedURL(String bucketName, String objectKey, long durationMSec) {
        try {
            logger.info("Generating pre-signed URL.");
            Date expiration = new Date();
            long milliSeconds = expiration.getTime();
            milliSeconds += durationMSec;
            expiration.setTime(milliSeconds);

            GeneratePresignedUrlRequest generatePresignedUrlRequest =
                    new GeneratePresignedUrlRequest(bucketName, objectKey);
            generatePresignedUrlRequest.setMethod(HttpMethod.GET);
            generatePresignedUrlRequest.setExpiration(expiration);

            URL url = s3client.generatePresignedUrl(generatePresignedUrlRequest);
            logger.debug("Pre-Signed URL = " + url.toString());

            return url.toString();
        } catch (AmazonServiceException exception) {
            logAmazonServiceException(exception);

            throw exception;
        } catch (AmazonClientException ace) {
            logAmazonClientException(ace);

            throw ace;
        }
    }

    /**
     * S3 reports success for a key that does not exist, so that case raises no exception.
     */
    public void deleteObject(String bucketName, String objectName){
        logger.debug("deleting file = {}/{}", bucketName, objectName);
        try{
            s3client.deleteObject(new DeleteObjectRequest(bucketName,objectName));
        }catch (AmazonServiceException exception) {
            logAmazonServiceException(exception);
            throw exception;
        } catch (AmazonClientException ace) {
            logAmazonClientException(ace);

            throw ace;
        }
    }

    public void setRegion(Region region){
        this.region= region;
    }
}
