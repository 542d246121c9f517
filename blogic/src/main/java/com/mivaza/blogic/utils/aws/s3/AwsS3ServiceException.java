/*
 * Unchecked exception that listImageVersions throws around any failure while listing images; each
 * constructor passes its arguments straight to RuntimeException.
 */
package com.mivaza.blogic.utils.aws.s3;

public class AwsS3ServiceException extends RuntimeException {
    public AwsS3ServiceException(String message) {
        super(message);
    }

    public AwsS3ServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public AwsS3ServiceException(Throwable cause) {
        super(cause);
    }

    public AwsS3ServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
