/*
 * Tests ServiceScheduleContract time rules for service orders against a fixed clock.
 * grabAvailability opens 24 hours before the start and stays open through the end minute. Missing
 * start and end times mean no limit, but one missing time, an end not after the start, or a
 * non-ISO time gives the abnormal result. workflowAvailability opens each pre-work status a set
 * lead time before the start; after the end, only a step begun in time may continue. Appointment
 * text, acceptance code and skill label helpers are checked as well.
 */
package com.syrania.youxiaojiang.driver.data.model

import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ServiceScheduleContractTest {
    /**
     * Every result is computed against this fixed 10:00 now, not the system clock.
     */
    private val now = LocalDateTime.parse("2025-05-10T10:00")
    private val abnormal = ServiceActionAvailability(false, "预约时间异常，请刷新后再操作")

    @Test fun grabOpens24HoursBeforeTheStartAndClosesAfterTheEnd() {
        // A start 23 hours ahead is already open. A start 47 hours ahead is closed, and the reason
        // names the moment it opens, 24 hours before that start.
        assertTrue(ServiceScheduleContract.grabAvailability("2025-05-11T09:00", "2025-05-11T11:00", now).enabled)
        assertEquals(
            ServiceActionAvailability(false, "05月11日 09:00开放抢单"),
            ServiceScheduleContract.grabAvailability("2025-05-12T09:00", "2025-05-12T11:00", now),
        )
        // An end one minute before now is closed, while an end equal to now is still open.
        assertEquals("预约时段已结束，请等待运营改期", ServiceScheduleContract.grabAvailability("2025-05-10T08:00", "2025-05-10T09:59", now).reason)
        assertTrue("the end minute itself still counts", ServiceScheduleContract.grabAvailability("2025-05-10T08:00", "2025-05-10T10:00", now).enabled)
    }

    @Test fun missingTimesAreUnrestrictedButHalfMissingOrInvertedTimesAreAbnormal() {
        assertTrue(ServiceScheduleContract.grabAvailability(" ", null, now).enabled)
        // A start with no end, an end equal to the start, and a space in place of T each give the
        // abnormal result.
        assertEquals(abnormal, ServiceScheduleContract.grabAvailability("2025-05-11T09:00", now))
        assertEquals(abnormal, ServiceScheduleContract.grabAvailability("2025-05-11T09:00", "2025-05-11T09:00", now))
        assertEquals(abnormal, ServiceScheduleContract.grabAvailability("2025-05-11 09:00", "2025-05-11T10:00", now))
        // A workflow step with an end but no start is abnormal too.
        assertEquals(abnormal, ServiceScheduleContract.workflowAvailability("accepted", null, "2025-05-11T10:00", null, null, now))
    }

    @Test fun workflowStepsOpenTheirLeadTimeBeforeTheStart() {
        val end = "2025-05-10T14:00"
        // The lead times are 2 hours for accepted (12:30 opens at 10:30), 30 minutes for
        // on_the_way and 15 minutes for arrived. A 12:00 start opens exactly at now, so the
        // boundary is inclusive.
        assertEquals("05月10日 10:30可出发", ServiceScheduleContract.workflowAvailability("accepted", "2025-05-10T12:30", end, null, null, now).reason)
        assertTrue(ServiceScheduleContract.workflowAvailability("accepted", "2025-05-10T12:00", end, null, null, now).enabled)
        assertEquals("05月10日 10:30可到达打卡", ServiceScheduleContract.workflowAvailability("on_the_way", "2025-05-10T11:00", end, null, null, now).reason)
        assertEquals("05月10日 10:45可开工", ServiceScheduleContract.workflowAvailability("arrived", "2025-05-10T11:00", end, null, null, now).reason)
    }

    /**
     * After the end, on_the_way stays enabled only if the fourth argument is at or before the end
     * (09:00 yes, 09:01 no). arrived stays enabled only through the fifth argument, and accepted
     * is closed whatever is passed.
     */
    @Test fun afterTheEndOnlyAStepBegunInTimeMayContinue() {
        val start = "2025-05-10T08:00"
        val end = "2025-05-10T09:00"
        val closed = ServiceActionAvailability(false, "预约时段已结束，请联系运营改期")
        assertTrue(ServiceScheduleContract.workflowAvailability("on_the_way", start, end, "2025-05-10T09:00", null, now).enabled)
        assertEquals(closed, ServiceScheduleContract.workflowAvailability("on_the_way", start, end, "2025-05-10T09:01", null, now))
        assertTrue(ServiceScheduleContract.workflowAvailability("arrived", start, end, null, "2025-05-10T08:40", now).enabled)
        assertEquals(closed, ServiceScheduleContract.workflowAvailability("arrived", start, end, "2025-05-10T08:10", null, now))
        assertEquals(closed, ServiceScheduleContract.workflowAvailability("accepted", start, end, "2025-05-10T08:10", null, now))
    }

    @Test fun laterStatusesAreNeverTimeLocked() {
        // working is not time-gated, so even an unparsable start is never read.
        assertTrue(ServiceScheduleContract.workflowAvailability("working", "garbage", null, null, null, now).enabled)
    }

    @Test fun appointmentTextShortensSameDayRanges() {
        // A same-day range shows the end time only, and a range crossing midnight shows both
        // dates. A missing end gives the refresh text, and a missing start gives null.
        assertEquals("05月10日 12:30 - 14:00", ServiceScheduleContract.appointmentText("2025-05-10T12:30", "2025-05-10T14:00"))
        assertEquals("05月10日 23:00 - 05月11日 01:00", ServiceScheduleContract.appointmentText("2025-05-10T23:00", "2025-05-11T01:00"))
        assertEquals("预约时间待刷新", ServiceScheduleContract.appointmentText("2025-05-10T23:00", null))
        assertNull(ServiceScheduleContract.appointmentText(null, ""))
    }

    @Test fun acceptanceCodeIsExactlySixDigitsAndSkillsAreNamed() {
        // The code is trimmed, must be exactly six digits, and may begin with 0.
        assertTrue(ServiceScheduleContract.isAcceptanceCodeValid(" 012345 "))
        assertFalse(ServiceScheduleContract.isAcceptanceCodeValid("12345a"))
        assertFalse(ServiceScheduleContract.isAcceptanceCodeValid(null))
        // The skills are split on commas, trimmed and matched case-insensitively, and empty
        // entries are dropped. Unknown names such as foo and bar share one label, which appears
        // once. Only blanks gives null.
        assertEquals("安装、维修、其他技能", ServiceScheduleContract.skillText("install, REPAIR,foo,,bar"))
        assertNull(ServiceScheduleContract.skillText(" , "))
    }
}
