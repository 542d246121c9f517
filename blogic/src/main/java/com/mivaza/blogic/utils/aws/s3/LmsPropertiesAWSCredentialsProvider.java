/*
 * Supplies the S3 client's first-choice credentials from the properties service under the two key
 * constants. Both values are read and trimmed on each getCredentials call. If either is null or
 * empty, AmazonClientException is thrown, which lets the client's provider chain move on to its
 * next provider.
 */
package com.mivaza.blogic.utils.aws.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.util.StringUtils;
import com.mivaza.blogic.common.LMSPropertiesService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection point its own instance, which holds no state besides the
 * service reference.
 */
@Component
@Scope(value = "prototype")
public class LmsPropertiesAWSCredentialsProvider implements AWSCredentialsProvider {
    public static final String AWS_ACCESS_KEY_ID="aws_access_key_id";
    public static final String AWS_SECRET_ACCESS_KEY="aws_secret_access_key";
    @Autowired
    LMSPropertiesService lmsPropertiesService;
    @Override
    public AWSCredentials getCredentials() {
        // Retrieve the credentials from the properties service
        String accessKey = StringUtils.trim(lmsPropertiesService.getProperty(AWS_ACCESS_KEY_ID).getValue());
        String secretKey = StringUtils.trim(lmsPropertiesService.getProperty(AWS_SECRET_ACCESS_KEY).getValue());

        if (!StringUtils.isNullOrEmpty(accessKey) && !StringUtils.isNullOrEmpty(secretKey)) {
            return new BasicAWSCredentials(accessKey, secretKey);
        }

        throw new AmazonClientException("Unable to load AWS credentials from Java system properties "
                + "(aws.accessKeyId and aws.secretKey)");
    }

    /**
     * Nothing is kept to refresh, because getCredentials reads the values anew on every call.
     */
    @Override
    public void refresh() { }
}
