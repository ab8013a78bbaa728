/*
 * Tests how DeliveryTaskStagePolicy places a task on its progress steps. An accepted task is split
 * by startedAt into not-yet-departed (step 0, may start) and departed (step 1, may upload pickup
 * evidence). Later statuses map to steps 2 to 4, and canceled maps back to 0. statusText falls
 * back to the raw status when the status is unknown. DriverDistanceText formatting is checked as
 * well.
 */
package com.syrania.youxiaojiang.driver.data.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DeliveryTaskStagePolicyTest {
    private val accepted = DeliveryTask(id = 1L, status = "accepted")
    /**
     * Only whether startedAt is non-blank matters here; the timestamp value itself is not checked.
     */
    private val started = accepted.copy(startedAt = "2025-05-10T10:00:00")

    @Test fun acceptedTaskMustBeStartedBeforePickupEvidence() {
        assertTrue(DeliveryTaskStagePolicy.canStart(accepted))
        assertFalse(DeliveryTaskStagePolicy.canUploadPickup(accepted))
        assertEquals(0, DeliveryTaskStagePolicy.currentStep(accepted))
        assertEquals("已接单，待出发", DeliveryTaskStagePolicy.statusText(accepted))

        assertFalse(DeliveryTaskStagePolicy.canStart(started))
        assertTrue(DeliveryTaskStagePolicy.canUploadPickup(started))
        assertEquals(1, DeliveryTaskStagePolicy.currentStep(started))
        assertEquals("已出发，前往取货", DeliveryTaskStagePolicy.statusText(started))
    }

    @Test fun blankStartTimeCountsAsNotStarted() {
        // A whitespace-only startedAt is treated like a missing one.
        assertTrue(DeliveryTaskStagePolicy.canStart(accepted.copy(startedAt = " ")))
    }

    @Test fun laterStatusesMapToTheirStepAndNeverOfferStartOrPickup() {
        // canceled shares step 0 with a task not yet started, yet it still offers neither start
        // nor pickup.
        for ((status, step) in listOf("picked" to 2, "arrived" to 3, "delivered" to 4, "canceled" to 0)) {
            val task = started.copy(status = status)
            assertEquals(status, step, DeliveryTaskStagePolicy.currentStep(task))
            assertFalse(DeliveryTaskStagePolicy.canStart(task) || DeliveryTaskStagePolicy.canUploadPickup(task))
        }
        assertEquals("已取消", DeliveryTaskStagePolicy.statusText(started.copy(status = "canceled")))
        // An unrecognized status is shown as its raw string.
        assertEquals("exception_hold", DeliveryTaskStagePolicy.statusText(started.copy(status = "exception_hold")))
    }

    @Test fun distanceTextHidesUnknownOrInvalidDistances() {
        // Distance is rounded to one decimal, so 2.46 shows as 2.5 km. Null, NaN, infinite and
        // negative values all show the placeholder.
        assertEquals("2.5 km", DriverDistanceText.display(2.46))
        for (d in listOf(null, Double.NaN, Double.POSITIVE_INFINITY, -0.1)) assertEquals("距离待计算", DriverDistanceText.display(d))
    }
}
