/*
 * Writes audit records through two routes, AuditLogger and Auditor, then reads them back through
 * AuditLogsService by date range. A second test checks that one service instance parses many date
 * bounds at once. The records are picked out by a unique token in their action data, because the
 * table is shared with other tests and earlier runs.
 */
package com.mivaza.blogic.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivaza.api.client.model.AuditLogDto;
import com.mivaza.blogic.LmsContextTestBase;
import com.mivaza.blogic.common.AuditLogger;
import com.mivaza.common.logging.Auditor;
import com.mivaza.common.validation.LmsException;
import com.mivaza.dal.dao.model.Action;
import com.mivaza.dal.dao.model.Category;
import com.mivaza.dal.dao.model.Result;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class AuditLogsServiceTest extends LmsContextTestBase {

    @Autowired
    private AuditLogsService service;
    @Autowired
    private AuditLogger auditLogger;
    @Autowired
    private Auditor auditor;

    @Test
    void writeAndReadByDateRange() {
        associateSession("1002", "tenant-a", "SUPPORT_OPERATOR");
        // The pattern the service accepts for both bounds; a slash-separated date is refused
        // below.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        long now = System.currentTimeMillis();
        // The window runs from two seconds back to a minute ahead, so both records written just
        // after fall inside it.
        String from = format.format(new Date(now - 2000)), to = format.format(new Date(now + 60_000));
        String s = unique(9);
        auditLogger.log("logged " + s, Action.AUDIT_ACTION_ACTIVATION, Result.AUDIT_RESULT_NOT_DEFINED,
                Category.AUDIT_CATEGORY_NOT_DEFINED);
        // The expected action data is the first argument, the second in brackets, the message and
        // the id as (id:42), with the fourth argument left out.
        auditor.audit("units", "bundle", "audited " + s, "ignored", "42", null);

        List<AuditLogDto> ours = service.getAuditLogs(from, to).getItems().stream()
                .filter(l -> l.getActionData().contains(s)).collect(Collectors.toList());
        // Exactly two records come back, in the order they were written: the logger's record
        // first, then the auditor's.
        assertEquals(2, ours.size());
        assertEquals("logged " + s, ours.get(0).getActionData());
        assertEquals("AUDIT_ACTION_ACTIVATION", ours.get(0).getAction());
        assertEquals("units [bundle] audited " + s + " (id:42)", ours.get(1).getActionData());
        // Both records carry the user name of the session associated at the start, whichever route
        // wrote them.
        assertTrue(ours.stream().allMatch(l -> "user1002".equals(l.getUserName())));
        // A null bound leaves that side of the range open, so a range ending at from excludes the
        // new records, while one starting at from includes them.
        assertTrue(service.getAuditLogs(null, from).getItems().stream().noneMatch(l -> l.getActionData().contains(s)));
        assertTrue(service.getAuditLogs(from, null).getItems().stream().anyMatch(l -> l.getActionData().contains(s)));

        assertEquals("Invalid parameter start-date",
                assertThrows(LmsException.class, () -> service.getAuditLogs("2020/01/01", to)).getMessage());
        // An empty end date is refused as invalid, unlike a null one.
        assertEquals("Invalid parameter end-date",
                assertThrows(LmsException.class, () -> service.getAuditLogs(null, "")).getMessage());
    }

    @Test
    void boundsOfConcurrentRequestsAreEachParsedRight() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        List<Date> dates = IntStream.range(0, 20_000).mapToObj(i -> new Date(1_500_000_000_000L + i * 86_400_123L))
                .collect(Collectors.toList());
        List<String> texts = dates.stream().map(format::format).collect(Collectors.toList());
        // Twenty thousand formatted dates are parsed in parallel through getDateOptional, and each
        // must equal its source date. This holds only if concurrent calls do not share parsing
        // state.
        IntStream.range(0, dates.size()).parallel()
                .forEach(i -> assertEquals(dates.get(i), service.getDateOptional(texts.get(i), "start-date").get()));
    }
}
