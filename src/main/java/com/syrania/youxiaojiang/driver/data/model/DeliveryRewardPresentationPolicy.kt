/*
 * Picks the label and reward amount shown for a delivery task. Tasks with codFlag true are
 * labelled by their codCollectionStatus, and all others by whether status is delivered. Each
 * branch prefers one of finalReward or estimatedReward and falls back to the other, so the amount
 * is null only when both are null.
 */
package com.syrania.youxiaojiang.driver.data.model

object DeliveryRewardPresentationPolicy {
    fun resolve(task: DeliveryTask): DeliveryRewardPresentation {
        if (task.codFlag == true) {
            // Trimming and lowercasing make " Verified " match "verified"; a null or unrecognised
            // status uses the else label.
            when (task.codCollectionStatus?.trim()?.lowercase()) {
                "verified" -> return DeliveryRewardPresentation(
                    label = "配送收入",
                    amount = task.finalReward ?: task.estimatedReward
                )
                "reported" -> return DeliveryRewardPresentation(
                    label = "预计配送奖励（待财务核验）",
                    amount = task.estimatedReward ?: task.finalReward
                )
                "rejected" -> return DeliveryRewardPresentation(
                    label = "预计配送奖励（待更正）",
                    amount = task.estimatedReward ?: task.finalReward
                )
                else -> return DeliveryRewardPresentation(
                    label = "预计配送奖励（待申报）",
                    amount = task.estimatedReward ?: task.finalReward
                )
            }
        }

        // Only an exact "delivered" counts, unlike the normalised cod status, so "Delivered" shows
        // the estimated amount first.
        val delivered = task.status == "delivered"
        return DeliveryRewardPresentation(
            label = if (delivered) "配送收入" else "预计配送奖励",
            amount = if (delivered) task.finalReward ?: task.estimatedReward else task.estimatedReward ?: task.finalReward
        )
    }
}
