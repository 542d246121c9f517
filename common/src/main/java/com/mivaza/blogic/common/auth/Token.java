/*
 * Carries a user's session id, user id and original-expiry string, and converts them to and from a
 * header value. toHeaderValue writes the three strings with ObjectOutputStream.writeUTF and
 * encodes the bytes as URL-safe Base64; fromHeader decodes them and reads them back in the same
 * order. The expiredAt date is not part of the header, equals or hashCode, so it lives only in the
 * Token object that holds it.
 */
package com.mivaza.blogic.common.auth;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;

public class Token {

    private String sessionId;

    private String userId;

    private Date expiredAt;

    private String originExpiredAt;

    /**
     * userId, sessionId and originExpiredAt must be non-null or a NullPointerException is thrown;
     * expiredAt may be null, as it is for tokens parsed from headers.
     */
    public Token(String userId, String sessionId, Date expiredAt, String originExpiredAt) {
        Preconditions.checkNotNull(userId);
        Preconditions.checkNotNull(sessionId);
        Preconditions.checkNotNull(originExpiredAt);
        this.userId = userId;
        this.sessionId = sessionId;
        this.expiredAt = expiredAt;
        this.originExpiredAt = originExpiredAt;
    }

    public static Token fromHeader(String headerToken) {
        if (Strings.isNullOrEmpty(headerToken)) {
            return null;
        }
        try {
            // Any failure, such as bad Base64, a missing stream header or too few strings, is
            // caught below and becomes a null result.
            ByteArrayInputStream byteIn = new ByteArrayInputStream(Base64.decodeBase64(headerToken));
            ObjectInputStream objIn = new ObjectInputStream(byteIn);

            // Read order must match the write order in toHeaderValue: sessionId, userId,
            // originExpiredAt.
            return builder()
                    .sessionId(objIn.readUTF())
                    .userId(objIn.readUTF())
                    .originExpiredAt(objIn.readUTF())
                    .expiredAt(null)
                    .build();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each call returns a new builder, so builders are never shared.
     */
    public static Builder<?> builder() {
        return new ConcreteBuilder();
    }

    public String getSessionId() {
        return sessionId;
    }

    public Date getExpiredAt() {
        return expiredAt;
    }

    public String getOriginExpiredAt() {
        return originExpiredAt;
    }

    public String getUserId() {
        return userId;
    }

    public String toHeaderValue() {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ObjectOutputStream objOut = new ObjectOutputStream(byteOut);
            // Null fields become empty strings because writeUTF rejects null.
            objOut.writeUTF(Strings.nullToEmpty(sessionId));
            objOut.writeUTF(Strings.nullToEmpty(userId));
            objOut.writeUTF(Strings.nullToEmpty(String.valueOf(originExpiredAt != null ? originExpiredAt : 0)));
            // Closing flushes the stream's buffered block data; reading byteOut before this could
            // miss bytes.
            objOut.close();
            return Base64.encodeBase64URLSafeString(byteOut.toByteArray());
        } catch (Exception e) {
            // Checked I/O exceptions are rethrown unchecked.
            throw Throwables.propagate(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Token token = (Token) o;
        // expiredAt is ignored, so a token parsed from a header equals the token it was written
        // from.
        return Objects.equal(getSessionId(), token.getSessionId()) &&
                Objects.equal(getUserId(), token.getUserId()) &&
                Objects.equal(getOriginExpiredAt(), token.getOriginExpiredAt());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getSessionId(), getUserId(), getOriginExpiredAt());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("userId", userId)
                .add("sessionId", sessionId)
                .add("originExpiredAt", originExpiredAt)
                .toString();
    }

    /**
     * Self-typed so subclass setters return the subclass for chaining; build relies on the
     * constructor's null checks.
     */
    public static abstract class Builder<T extends Builder<T>> {

        private String userId;

        private String sessionId;

        private Date expiredAt;

        private String originExpiredAt;

        protected abstract T self();

        public T userId(String userId) {
            this.userId = userId;
            return self();
        }

        public T sessionId(String sessionId) {
            this.sessionId = sessionId;
            return self();
        }

        public T expiredAt(Date expiredAt) {
            this.expiredAt = expiredAt;
            return self();
        }

        public T originExpiredAt(String originExpiredAt) {
            this.originExpiredAt = originExpiredAt;
            return self();
        }

        public Token build() {
            return new Token(userId, sessionId, expiredAt, originExpiredAt);
        }
    }

    private static class ConcreteBuilder extends Builder<ConcreteBuilder> {
        @Override
        protected ConcreteBuilder self() {
            return this;
        }

    }

}
