/*
 * Checks which label and amount DeliveryRewardPresentationPolicy.resolve shows. For a non-COD
 * task, the final reward is shown as income once delivered and the estimated reward before that.
 * For a COD task, income appears only once the collection status is verified; until then the
 * estimate is shown under a label naming the pending COD step.
 */
package com.syrania.youxiaojiang.driver.data.model

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test

class DeliveryRewardPresentationPolicyTest {
    private val est = BigDecimal("8.00")
    private val fin = BigDecimal("9.50")
    private val task = DeliveryTask(id = 1L, status = "delivered", estimatedReward = est, finalReward = fin)

    @Test fun plainTaskShowsFinalIncomeOnceDelivered() {
        assertEquals(DeliveryRewardPresentation("配送收入", fin), DeliveryRewardPresentationPolicy.resolve(task))
        assertEquals(DeliveryRewardPresentation("预计配送奖励", est), DeliveryRewardPresentationPolicy.resolve(task.copy(status = "picked")))
        // Before delivery, a missing estimate falls back to the final reward.
        assertEquals(fin, DeliveryRewardPresentationPolicy.resolve(task.copy(status = "picked", estimatedReward = null)).amount)
    }

    @Test fun codTaskShowsIncomeOnlyAfterFinanceVerification() {
        val cod = task.copy(codFlag = true)
        // The status " Verified " shows that the verified check trims and ignores case.
        assertEquals(DeliveryRewardPresentation("配送收入", fin), DeliveryRewardPresentationPolicy.resolve(cod.copy(codCollectionStatus = " Verified ")))
        assertEquals(DeliveryRewardPresentation("预计配送奖励（待财务核验）", est), DeliveryRewardPresentationPolicy.resolve(cod.copy(codCollectionStatus = "reported")))
        assertEquals("预计配送奖励（待更正）", DeliveryRewardPresentationPolicy.resolve(cod.copy(codCollectionStatus = "rejected")).label)
        // With no collection status at all, the label asks for the COD report to be submitted.
        assertEquals(DeliveryRewardPresentation("预计配送奖励（待申报）", est), DeliveryRewardPresentationPolicy.resolve(cod))
    }
}
