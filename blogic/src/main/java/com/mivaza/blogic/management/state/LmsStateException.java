/*
 * Exception type for the job-state package. Each constructor passes its arguments unchanged to the
 * matching LmsException constructor, so status, localized reason and cause are all handled there.
 */
package com.mivaza.blogic.management.state;

import com.mivaza.common.localization.LMSStatus;
import com.mivaza.common.localization.LMSStatusDef;
import com.mivaza.common.localization.LocalizedMessageDef;
import com.mivaza.common.validation.LmsException;

public class LmsStateException extends LmsException {

    public LmsStateException(Throwable ex) {
        super(ex);
    }

    public LmsStateException(LMSStatus lmsStatus) {
        super(lmsStatus);
    }

    public LmsStateException(LMSStatusDef lmsStatusDef) {
        super(lmsStatusDef);
    }

    /**
     * The cause comes first here and in the three-argument form; the two-argument
     * status-and-reason forms differ in whether they take LMSStatus or LMSStatusDef.
     */
    public LmsStateException(Throwable cause, LMSStatus lmsStatus) {
        super(cause, lmsStatus);
    }

    public LmsStateException(LMSStatus lmsStatus, LocalizedMessageDef reason) {
        super(lmsStatus, reason);
    }

    public LmsStateException(LocalizedMessageDef reason, LMSStatusDef lmsStatusDef) {
        super(reason, lmsStatusDef);
    }

    public LmsStateException(Throwable cause, LocalizedMessageDef reason, LMSStatusDef lmsStatusDef) {
        super(cause, reason, lmsStatusDef);
    }
}
