/*
 * Checks that the StatusQualifier bean named mysql-status-qualifier, executed once in the test
 * context, returns StatusResult.OK.
 */
package com.mivaza.blogic.status;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivaza.blogic.LmsContextTestBase;
import com.mivaza.foundations.StatusResult;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

class MySqlStatusQualifierTest extends LmsContextTestBase {

    @Autowired
    @Qualifier("mysql-status-qualifier")
    private StatusQualifier qualifier;

    @Test
    void answersOkAgainstTheDatabase() throws Exception {
        // execute is called directly, with no status service around it.
        assertEquals(StatusResult.OK, qualifier.execute());
    }
}
