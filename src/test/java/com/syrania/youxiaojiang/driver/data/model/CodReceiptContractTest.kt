/*
 * Tests the cash-on-delivery rules in three objects. CodReceiptContract checks the amount a driver
 * enters against the expected amount, and also parses amounts for offline sync without an expected
 * value. CodCollectionResubmissionPolicy decides when a finance-rejected COD report may be sent
 * again and when a server reply proves the resend worked. ServiceCodStageContract decides when a
 * service order's COD may be reported and what stage text to show. The rejected fixture meets
 * every resubmission condition, so each copy in the loop breaks exactly one of them.
 */
package com.syrania.youxiaojiang.driver.data.model

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Cash-on-delivery receipt, resubmission and service COD stage rules. */
class CodReceiptContractTest {
    private val fifty = BigDecimal("50.00")

    @Test fun receivedAmountMustEqualTheExpectedAmountNumerically() {
        // The input is trimmed and compared by value, so " 50.0 " matches 50.00 despite the
        // different scale. A value of 49.99 fails with the expected amount shown to two decimals.
        val ok = CodReceiptContract.validate(fifty, " 50.0 ")
        assertTrue(ok.isValid)
        // compareTo is used because BigDecimal.equals also compares scale.
        assertEquals(0, BigDecimal("50").compareTo(ok.amount))
        assertEquals("实收金额须与应收金额 ¥50.00 一致", CodReceiptContract.validate(fifty, "49.99").error)
    }

    /**
     * Null, zero and negative expected amounts all fail with the same message before the input is
     * checked.
     */
    @Test fun abnormalExpectedAmountBlocksBeforeTheInputIsRead() {
        for (expected in listOf(null, BigDecimal.ZERO, BigDecimal("-1"))) {
            assertEquals("应收金额异常，请返回任务列表刷新后重试", CodReceiptContract.validate(expected, "50").error)
        }
    }

    @Test fun inputMustBeAPositiveAmountWithAtMostTwoDecimals() {
        assertEquals("请填写实收金额", CodReceiptContract.validate(fifty, "  ").error)
        // Each raw value fails the format check, including "-50", which is rejected for its sign
        // character before any positivity check. The raw value is the assertion message, so a
        // failure names its case.
        for (raw in listOf("50.001", "-50", "5e1", "1,000", "50.")) {
            assertEquals(raw, "实收金额仅支持最多两位小数", CodReceiptContract.validate(fifty, raw).error)
        }
        // "0.00" is well formed, so it reaches the separate must-be-greater-than-zero check.
        assertEquals("实收金额必须大于 0", CodReceiptContract.validate(fifty, "0.00").error)
    }

    /**
     * The offline parse returns null instead of an error text. It rejects null, zero and more than
     * two decimals, and trims the input.
     */
    @Test fun offlineParseChecksFormatAndSignOnly() {
        assertEquals(BigDecimal("12.5"), CodReceiptContract.parseForOfflineSync(" 12.5 "))
        assertNull(CodReceiptContract.parseForOfflineSync(null))
        assertNull(CodReceiptContract.parseForOfflineSync("0"))
        assertNull(CodReceiptContract.parseForOfflineSync("1.234"))
    }

    /**
     * The collection status is written with spaces and mixed case, so the policy must trim it and
     * compare it case-insensitively.
     */
    private val rejected = DeliveryTask(
        id = 1L, status = "delivered", codFlag = true, codAmount = fifty,
        codCollectionStatus = " Rejected ", codReportId = 4L, codReportRevision = 2,
    )

    /**
     * The copies in turn break one condition each: the task is not delivered, the COD flag is
     * missing, the status is not rejected, the report id is 0, the revision is missing, or the
     * amount is zero.
     */
    @Test fun onlyADeliveredFinanceRejectedCodReportCanBeResubmitted() {
        assertTrue(CodCollectionResubmissionPolicy.canResubmit(rejected))
        for (t in listOf(
            rejected.copy(status = "arrived"),
            rejected.copy(codFlag = null),
            rejected.copy(codCollectionStatus = "reported"),
            rejected.copy(codReportId = 0L),
            rejected.copy(codReportRevision = null),
            rejected.copy(codAmount = BigDecimal.ZERO),
        )) assertFalse(t.toString(), CodCollectionResubmissionPolicy.canResubmit(t))
    }

    /**
     * Success needs a reported status and a revision strictly greater than the one sent, so 3
     * after 2 passes and 3 after 3 fails. A rejected status or a null task also fails.
     */
    @Test fun resubmissionSucceedsOnlyWhenTheServerReportsANewerRevision() {
        val reported = rejected.copy(codCollectionStatus = "REPORTED", codReportRevision = 3)
        assertTrue(CodCollectionResubmissionPolicy.isAuthoritativeSuccess(reported, previousRevision = 2))
        assertFalse(CodCollectionResubmissionPolicy.isAuthoritativeSuccess(reported, previousRevision = 3))
        assertFalse(CodCollectionResubmissionPolicy.isAuthoritativeSuccess(rejected.copy(codReportRevision = 3), 2))
        assertFalse(CodCollectionResubmissionPolicy.isAuthoritativeSuccess(null, 2))
    }

    /**
     * A null stage counts as pending, and reporting is allowed only while the COD is not yet
     * collected.
     */
    @Test fun serviceCodCanBeReportedOnlyWhilePendingAndUncollected() {
        assertTrue(ServiceCodStageContract.canDriverReport(null, codCollected = false))
        assertTrue(ServiceCodStageContract.canDriverReport("pending_report", codCollected = false))
        assertFalse(ServiceCodStageContract.canDriverReport("driver_reported", codCollected = false))
        assertFalse(ServiceCodStageContract.canDriverReport("pending_report", codCollected = true))
    }

    /**
     * A blank stage combined with a collected flag gets its own warning. The amount 50.00 appears
     * as ¥50 and a null amount as ¥-. customer_confirmed is consistent only when collected is
     * true; otherwise the abnormal text is shown.
     */
    @Test fun serviceCodStageTextFlagsCollectedOrdersWithoutAStage() {
        assertEquals("历史收款标记缺少双事实，请联系平台核验", ServiceCodStageContract.stageText(" ", true, fifty))
        assertEquals("待申报实收 ¥50", ServiceCodStageContract.stageText(null, false, fifty))
        assertEquals("已申报实收 ¥-，等待顾客确认付款并验收", ServiceCodStageContract.stageText("driver_reported", false, null))
        assertEquals("顾客已确认现金付款，结算完成", ServiceCodStageContract.stageText("customer_confirmed", true, fifty))
        assertEquals("COD 状态异常，请刷新或联系平台", ServiceCodStageContract.stageText("customer_confirmed", false, fifty))
    }
}
