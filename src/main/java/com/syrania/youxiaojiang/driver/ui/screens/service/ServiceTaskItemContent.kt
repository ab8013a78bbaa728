/*
 * Renders one row of a lazy service-task list and routes that row's card actions into dialogs,
 * arrival submission, photo-evidence capture or direct task calls. The tab state chooses between a
 * hall card, which wires only the grab action, and a mine card, whose start and finish evidence
 * badges come from the pending and failed evidence key sets, looked up by the row's id and stage.
 * Actions write into state holders and launchers the caller owns, so their effects appear on the
 * caller's next recomposition, such as a dialog opening once dlg is set. Depart runs straight away
 * through runAction with no dialog, while complete opens a dialog that clears only the input and
 * keeps the previous note.
 */
package com.syrania.youxiaojiang.driver.ui.screens.service

import android.Manifest
import android.content.Context
import android.location.Location
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.offline.PendingEvidence
import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import com.syrania.youxiaojiang.driver.service.DriverLocation
import com.syrania.youxiaojiang.driver.ui.state.LatestRequestGate
import java.io.File
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps references to the caller's state and launchers and creates none of its own, so instances
 * built from the same state share one busy flag, one set of dialog fields and one evidence queue.
 */
internal class ServiceTaskItemContent(
    private val items: List<Map<String, Any?>>,
    private val selectedLoading: Boolean,
    private val selectedError: String?,
    private val pendingServiceEvidenceKeys: Set<String>,
    private val failedServiceEvidenceKeys: Set<String>,
    private val tab: MutableState<String>,
    private val actionBusy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val reloadKey: MutableIntState,
    private val locationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val mineRequestGate: LatestRequestGate,
    private val mineLoading: MutableState<Boolean>,
    private val mine: MutableState<List<Map<String, Any?>>>,
    private val mineError: MutableState<String?>,
    private val evidenceSession: DriverAccountSession,
    private val evidencePageActive: MutableState<Boolean>,
    private val servicePendingEvidence: MutableState<List<PendingEvidence>>,
    private val serviceFailedEvidence: MutableState<List<PendingEvidence>>,
    private val evidenceQueueError: MutableState<String?>,
    private val evidenceAction: MutableState<String?>,
    private val evidenceId: MutableState<Long?>,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val pendingEvidenceLocation: MutableState<Location?>,
    private val takeEvidencePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pendingEvidenceFile: MutableState<File?>,
    private val dlg: MutableState<String?>,
    private val dlgId: MutableState<Long?>,
    private val dlgExpectedAmount: MutableState<BigDecimal?>,
    private val dlgInput: MutableState<String>,
    private val dlgNote: MutableState<String>
) {
    // Dispatches card actions by name, and unknown names do nothing. The rephoto actions reuse
    // start or finish capture with replaceExisting set. For collect, dlgInput is prefilled with
    // totalAmount as a plain string, or left blank when it is absent.
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The list is indexed directly, so index must lie within items or the read throws.
        val o = items[index]
        // Any tab value other than "hall" shows the mine card. Both cards are enabled only when no
        // action is busy, the selection is not loading and there is no selection error; for
        // example, actionBusy true disables every card even after loading has finished. The mine
        // card's start and finish evidence states are keyed by the same id with different stage
        // names.
        if (tab.value == "hall") HallCard(o, !(actionBusy.value || selectedLoading || selectedError != null), grabTaskAction(scope, actionBusy, ctx, reloadKey))
        else MineCard(
            o,
            enabled = !actionBusy.value && !selectedLoading && selectedError == null,
            startEvidence = serviceEvidenceActionState(mLong(o, "id"), "service_start", pendingServiceEvidenceKeys, failedServiceEvidenceKeys),
            finishEvidence = serviceEvidenceActionState(mLong(o, "id"), "service_finish", pendingServiceEvidenceKeys, failedServiceEvidenceKeys)
        ) { action, id ->
            when (action) {
                "quote" -> {
                    // Input and note are both cleared so a quote dialog opened for another task
                    // starts empty; dlgExpectedAmount keeps whatever value it last had.
                    dlg.value = "quote"; dlgId.value = id; dlgInput.value = ""; dlgNote.value = ""
                }

                "arrive" -> {
                    // Arrival is only submitted when precise location permission is already held;
                    // otherwise this tap asks for permission and submits nothing.
                    if (DriverLocation.hasPrecisePermission(ctx)) {
                        // Along with the busy flag and reload key, the mine list's gate, loading
                        // flag, list and error holder are passed in.
                        submitArrival(ctx, scope, actionBusy, reloadKey, mineRequestGate, mineLoading, mine, mineError, id)
                    } else {
                        // The grant result is delivered to this launcher's owner; this branch only
                        // makes the request.
                        locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                    }
                }

                "start" -> captureEvidence(
                    ctx, locationPermission, scope, evidenceSession, evidencePageActive, actionBusy,
                    servicePendingEvidence, serviceFailedEvidence, evidenceQueueError, reloadKey,
                    evidenceAction, evidenceId, cameraPermission, pendingEvidenceLocation,
                    takeEvidencePhoto, pendingEvidenceFile, "start", id
                )

                "rephoto_start" -> captureEvidence(
                    ctx, locationPermission, scope, evidenceSession, evidencePageActive, actionBusy,
                    servicePendingEvidence, serviceFailedEvidence, evidenceQueueError, reloadKey,
                    evidenceAction, evidenceId, cameraPermission, pendingEvidenceLocation,
                    takeEvidencePhoto, pendingEvidenceFile, "start", id, replaceExisting = true
                )

                "finish" -> captureEvidence(
                    ctx, locationPermission, scope, evidenceSession, evidencePageActive, actionBusy,
                    servicePendingEvidence, serviceFailedEvidence, evidenceQueueError, reloadKey,
                    evidenceAction, evidenceId, cameraPermission, pendingEvidenceLocation,
                    takeEvidencePhoto, pendingEvidenceFile, "finish", id
                )

                "rephoto_finish" -> captureEvidence(
                    ctx, locationPermission, scope, evidenceSession, evidencePageActive, actionBusy,
                    servicePendingEvidence, serviceFailedEvidence, evidenceQueueError, reloadKey,
                    evidenceAction, evidenceId, cameraPermission, pendingEvidenceLocation,
                    takeEvidencePhoto, pendingEvidenceFile, "finish", id, replaceExisting = true
                )

                "depart" -> runAction(scope, actionBusy, ctx, reloadKey, "已出发") { departTask(id) }
                "complete" -> { dlg.value = "complete"; dlgId.value = id; dlgInput.value = "" }
                "collect" -> { dlg.value = "collect"; dlgId.value = id; dlgExpectedAmount.value = mMoney(o, "totalAmount"); dlgInput.value = dlgExpectedAmount.value?.toPlainString() ?: ""; dlgNote.value = "" }
            }
        }
    }
}
