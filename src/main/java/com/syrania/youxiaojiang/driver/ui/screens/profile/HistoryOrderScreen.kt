/*
 * Shows a driver's delivered orders one month at a time, fetched in pages and kept in a per-month
 * cache so that going back to a month shows its rows at once. HistoryOrderScreen owns every piece
 * of state and starts the first-page load whenever the month or reload key changes, while
 * requestNextPage appends further pages using the snapshot and cursor stored with that month's
 * cache. Each first-page load raises a request epoch, and any response whose epoch or month no
 * longer matches the screen is dropped. HistoryRow turns one loosely typed row map into a card.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.ui.state.RetainedListPresentation
import com.syrania.youxiaojiang.driver.ui.state.RetainedListPresentationPolicy
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor
import java.time.YearMonth
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * 历史订单 · 月度 delivered（已送达）订单列表
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryOrderScreen(nav: NavController) {
  // `now` is captured on each composition and passed to the month navigator, while the selected
  // month lives in ymState, so recomposition does not reset the selection.
  val now = YearMonth.now()
  val ymState = remember { mutableStateOf(now) }
  val loadingState = remember { mutableStateOf(false) }
  val itemsState = remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
  val loadErrorState = remember { mutableStateOf<String?>(null) }
  val appendingState = remember { mutableStateOf(false) }
  val appendErrorState = remember { mutableStateOf<String?>(null) }
  // Holds the page index to request next; the first load asks for page 0 and then stores 1, so
  // after k successful pages it equals k.
  val nextPageState = remember { mutableIntStateOf(1) }
  val hasMoreState = remember { mutableStateOf(false) }
  // A counter that grows by one for each first-page load, letting in-flight first-page and append
  // responses tell whether a newer load has replaced them.
  val requestEpochState = remember { mutableLongStateOf(0L) }
  // Bumping this value reruns the LaunchedEffect below for the same month, which is how the retry
  // items reload.
  val reloadKeyState = remember { mutableStateOf(0) }
  val ym by ymState
  var loading by loadingState
  var items by itemsState
  var loadError by loadErrorState
  var appending by appendingState
  var appendError by appendErrorState
  var nextPage by nextPageState
  var hasMore by hasMoreState
  var requestEpoch by requestEpochState
  val reloadKey by reloadKeyState
  // Keeps only successful results per month, including snapshot and cursor, and outlives month
  // switches for as long as the screen stays composed.
  val successfulByMonth = remember { mutableStateMapOf<YearMonth, HistoryMonthCache>() }
  val scope = rememberCoroutineScope()
  // Restarts whenever the month or reload key changes; the old coroutine is cancelled, and the
  // epoch check stops its late writes.
  LaunchedEffect(ym, reloadKey) {
    val requestedMonth = ym
    // Because this bump happens before the request, an append still in flight sees a different
    // epoch and discards its result.
    requestEpoch += 1
    val epoch = requestEpoch
    // Loading is raised even when cached rows are shown, so the list shows a loading item above
    // the retained rows instead of blanking them.
    loading = true
    // 有该月成功缓存时先展示缓存，否则清空列表
    val cached = successfulByMonth[requestedMonth]
    if (cached != null) {
      items = cached.rows
      nextPage = cached.nextPage
      hasMore = cached.hasMore
    } else {
      items = emptyList()
      nextPage = 1
      hasMore = false
    }
    loadError = null
    appendError = null
    appending = false
    // A reload always fetches page 0 without snapshot or cursor, replacing any deeper cached pages
    // with a fresh first page.
    try {
      val page = NetworkModule.driverP2Api.historyPage(
        "delivered",
        requestedMonth.year,
        requestedMonth.monthValue,
        0,
        HISTORY_ORDER_PAGE_SIZE
      )
      // Validation and merging run before the currency check, so a bad page is reported as a load
      // error, but only when the request is still current.
      val validatedPage = validateHistoryPage(page, requestedMonth, 0)
      val firstPageItems = mergeHistoryRows(emptyList(), validatedPage.rows, true)
      // 只接受当前月份、当前请求轮次的响应
      if (isCurrentHistoryResponse(epoch, requestEpoch, requestedMonth, ym)) {
        // Page index 1 is stored because page 0 has just been consumed; the snapshot and cursor
        // from this page anchor every later append for the month.
        val cache = HistoryMonthCache(
          firstPageItems,
          1,
          validatedPage.hasMore,
          validatedPage.snapshotTime,
          validatedPage.snapshotId,
          validatedPage.nextCursorTime,
          validatedPage.nextCursorId
        )
        successfulByMonth[requestedMonth] = cache
        items = cache.rows
        nextPage = cache.nextPage
        hasMore = cache.hasMore
      }
    } catch (e: CancellationException) {
      throw e
    } catch (t: Throwable) {
      if (isCurrentHistoryResponse(epoch, requestEpoch, requestedMonth, ym)) {
        loadError = t.message ?: "历史订单读取失败"
      }
    } finally {
      // A superseded load leaves `loading` alone, because the newer load has already set it and
      // will clear it itself.
      if (isCurrentHistoryResponse(epoch, requestEpoch, requestedMonth, ym)) {
        loading = false
      }
    }
  }

  Scaffold(
    topBar = {
      TopAppBar(
        title = { Text("历史订单", color = YxjColor.textPrimary) },
        navigationIcon = {
          IconButton(onClick = { nav.popBackStack(); Unit }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = YxjColor.textPrimary)
          }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White)
      )
    },
    containerColor = YxjColor.bgPage
  ) { pad ->
    Column(Modifier.fillMaxSize().padding(pad)) {
      Card(
        modifier = Modifier.padding(14.dp).fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
      ) {
        // The navigator writes ymState directly; that change restarts the effect above for the new
        // month.
        HistoryMonthNav(now, ymState)
      }
      // Rows stay listed under the loading or error item, so a refresh never blanks the month.
      LazyColumn(
        Modifier.fillMaxSize(),
        content = HistoryOrderListContent(
          loadingState, loadErrorState, reloadKeyState, itemsState, nav, appendingState, appendErrorState,
          successfulByMonth, scope, ymState, requestEpochState, nextPageState, hasMoreState,
        ),
      )
    }
  }
}

/**
 * Renders one history order card; missing or non-string fields become blank and their lines are
 * skipped, and a null onClick leaves the card unclickable and shows a warning instead.
 */
@Composable
internal fun HistoryRow(row: Map<String, Any?>, onClick: (() -> Unit)?) {
  val orderNo  = (row["orderNo"] as? String).orEmpty()
  val customer = (row["customerName"] as? String).orEmpty()
  val pick     = (row["pickupAddress"] as? String).orEmpty()
  val deliv    = (row["deliveryAddress"] as? String).orEmpty()
  // With no status the row is treated as delivered, matching the delivered filter used by the
  // requests.
  val status   = (row["status"] as? String) ?: "delivered"
  val earningStatus = row["earningStatus"] as? String
  // The estimated reward takes priority, and the final reward is passed only when no estimated
  // reward is present; the policy decides the label and amount text.
  val earningPresentation = HistoryEarningPresentationPolicy.resolve(
    earningStatus,
    row["earningAmount"],
    row["estimatedReward"] ?: row["finalReward"]
  )
  // Prefers the delivery time and falls back to the creation time; if neither is a string, the
  // time line is hidden.
  val doneTs   = (row["deliveredAt"] as? String) ?: (row["createTime"] as? String) ?: ""

  Card(
    modifier = Modifier
      .padding(horizontal = 14.dp, vertical = 5.dp)
      .fillMaxWidth()
      .clickable(enabled = onClick != null) { onClick?.invoke() },
    shape = RoundedCornerShape(12.dp),
    colors = CardDefaults.cardColors(containerColor = Color.White),
    elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
  ) {
    Column(Modifier.padding(14.dp)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
          if (orderNo.isNotBlank()) "#$orderNo" else "订单",
          color = YxjColor.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.width(8.dp))
        Box(
          Modifier.clip(RoundedCornerShape(6.dp))
            .background(statusColor(status).copy(alpha = 0.12f))
            .padding(horizontal = 6.dp, vertical = 2.dp)
        ) {
          Text(statusLabel(status), color = statusColor(status), fontSize = 10.sp)
        }
        Spacer(Modifier.weight(1f))
        Column(horizontalAlignment = Alignment.End) {
          Text(
            earningPresentation.label,
            color = YxjColor.textSecondary,
            fontSize = 9.sp
          )
          Text(
            earningPresentation.amountText?.let { "¥$it" } ?: "金额待确认",
            color = YxjColor.primary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
          )
        }
      }
      if (customer.isNotBlank()) {
        Spacer(Modifier.height(6.dp))
        Text("客户: $customer", color = YxjColor.textSecondary, fontSize = 12.sp)
      }
      if (pick.isNotBlank() || deliv.isNotBlank()) {
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Top) {
          Icon(Icons.Filled.LocationOn, null, modifier = Modifier.size(14.dp), tint = YxjColor.warning)
          Spacer(Modifier.width(4.dp))
          Column(Modifier.weight(1f)) {
            Text(pick.ifBlank { "—" }, color = YxjColor.textSecondary, fontSize = 11.sp)
            Spacer(Modifier.height(2.dp))
            Text("→ ${deliv.ifBlank { "—" }}", color = YxjColor.textPrimary, fontSize = 11.sp)
          }
        }
      }
      if (doneTs.isNotBlank()) {
        Spacer(Modifier.height(6.dp))
        // Keeps at most the first 16 characters of the timestamp string, dropping anything after
        // them; a shorter string is shown whole.
        Text("完成时间: ${doneTs.take(16)}", color = YxjColor.textHint, fontSize = 10.sp)
      }
      // A null onClick means no route could be built from the row, so the driver is told why
      // tapping does nothing.
      if (onClick == null) {
        Spacer(Modifier.height(6.dp))
        Text("订单编号缺失，暂时无法打开；请刷新后重试", color = YxjColor.warning, fontSize = 11.sp)
      }
    }
  }
}

/**
 * Both cancellation spellings map to the same label, and unknown statuses are shown as their raw
 * value.
 */
private fun statusLabel(s: String) = when (s) {
  "delivered" -> "已送达"
  "canceled", "cancelled" -> "已取消"
  "ongoing" -> "在途"
  else -> s
}
/**
 * Uses the same status matching as statusLabel, so a status's badge text and color always agree;
 * unknown statuses fall back to the secondary text color.
 */
private fun statusColor(s: String) = when (s) {
  "delivered" -> YxjColor.success
  "canceled", "cancelled" -> YxjColor.statusCancelled
  "ongoing" -> YxjColor.statusOngoing
  else -> YxjColor.textSecondary
}

/**
 * Loads the next page of the shown month from the snapshot and cursor cached with its first page.
 * Used by the retry and load-more items as well as the screen.
 */
internal fun requestNextPage(
  successfulByMonth: SnapshotStateMap<YearMonth, HistoryMonthCache>,
  scope: CoroutineScope,
  appendingState: MutableState<Boolean>,
  ymState: MutableState<YearMonth>,
  appendErrorState: MutableState<String?>,
  requestEpochState: MutableLongState,
  itemsState: MutableState<List<Map<String, Any?>>>,
  nextPageState: MutableIntState,
  hasMoreState: MutableState<Boolean>,
) {
  // These are delegates, not copies, so reading `requestEpoch` and `ym` inside the coroutine
  // returns the values current at that moment rather than those at launch.
  var appending by appendingState
  val ym by ymState
  var appendError by appendErrorState
  val requestEpoch by requestEpochState
  var items by itemsState
  var nextPage by nextPageState
  var hasMore by hasMoreState
  // Guards against double taps: only one append runs at a time, and the flag is cleared only by a
  // still-current request.
  if (appending) return
  val requestedMonth = ym
  val cache = successfulByMonth[requestedMonth]
  // Without a cached first page there is no snapshot or cursor to continue from, so an error is
  // shown instead of requesting.
  if (cache == null) {
    appendError = "历史分页快照缺失，请刷新后重试"
    return
  }
  // The cached flag, not hasMoreState, decides this, so a month with no more pages ignores the
  // call silently.
  if (!cache.hasMore) return
  val requestedPage = cache.nextPage
  // The epoch at launch time; any reload or month change made before the response arrives makes
  // the response stale.
  val epoch = requestEpoch
  appending = true
  appendError = null
  // The page index, snapshot and cursor are all read from the cache captured before launch, so a
  // reload during the request cannot mix anchors.
  scope.launch {
    try {
      val page = NetworkModule.driverP2Api.historyPage(
        "delivered",
        requestedMonth.year,
        requestedMonth.monthValue,
        requestedPage,
        HISTORY_ORDER_PAGE_SIZE,
        cache.snapshotTime,
        cache.snapshotId,
        cache.nextCursorTime,
        cache.nextCursorId
      )
      // The cached snapshot time and id are passed so validation can check the page against the
      // same snapshot as the earlier pages.
      val validatedPage = validateHistoryPage(page, requestedMonth, requestedPage, cache.snapshotTime, cache.snapshotId)
      // Appends onto the cached rows, not the displayed list, so the merge always builds on the
      // last successful state for this month.
      val mergedItems = mergeHistoryRows(cache.rows, validatedPage.rows, false)
      if (isCurrentHistoryResponse(epoch, requestEpoch, requestedMonth, ym)) {
        // For example, after a successful append of page 2 the stored next page becomes 3, and the
        // new cursor replaces the old one for the following call.
        val updated = HistoryMonthCache(
          mergedItems,
          requestedPage + 1,
          validatedPage.hasMore,
          validatedPage.snapshotTime,
          validatedPage.snapshotId,
          validatedPage.nextCursorTime,
          validatedPage.nextCursorId
        )
        successfulByMonth[requestedMonth] = updated
        items = updated.rows
        nextPage = updated.nextPage
        hasMore = updated.hasMore
      }
    } catch (e: CancellationException) {
      // Cancellation of the screen scope is rethrown rather than shown as an append error.
      throw e
    } catch (t: Throwable) {
      if (isCurrentHistoryResponse(epoch, requestEpoch, requestedMonth, ym)) {
        appendError = t.message ?: "更多历史订单读取失败"
      }
    } finally {
      // When stale, the flag is left as it is because the newer first-page load has already reset
      // `appending` to false.
      if (isCurrentHistoryResponse(epoch, requestEpoch, requestedMonth, ym)) {
        appending = false
      }
    }
  }
}

/**
 * The older whole list of this screen (one state at a time). The screen now shows
 * HistoryOrderListContent, which keeps the rows under the loading and error items; this stays.
 */
@Suppress("unused")
@Composable
private fun ColumnScope.HistoryOrderWholeList(
  nav: NavController,
  loading: Boolean,
  loadError: String?,
  reloadKeyState: MutableState<Int>,
  items: List<Map<String, Any?>>,
  hasMore: Boolean,
  appending: Boolean,
  appendError: String?,
  requestNextPage: () -> Unit,
) {
  // Writes to the same state the screen's LaunchedEffect is keyed on, so incrementing it triggers
  // a fresh first-page load.
  var reloadKey by reloadKeyState
  // Shows one state at a time, as chosen by the policy from loading, error and whether any rows
  // exist.
  when (RetainedListPresentationPolicy.resolve(loading, loadError, items.isNotEmpty())) {
    RetainedListPresentation.LOADING -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      CircularProgressIndicator(color = YxjColor.primary, strokeWidth = 2.dp)
    }
    RetainedListPresentation.ERROR -> Box(
      Modifier.fillMaxSize().clickable {
        // The whole error area is the retry target; a tap increments the reload key once.
        reloadKey++
      },
      contentAlignment = Alignment.Center
    ) {
      Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("历史订单读取失败", color = YxjColor.warning, fontSize = 14.sp)
        Spacer(Modifier.height(8.dp))
        Text("${loadError}，点此重试", color = YxjColor.textSecondary, fontSize = 12.sp)
      }
    }
    RetainedListPresentation.EMPTY -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("📜", fontSize = 36.sp)
        Spacer(Modifier.height(8.dp))
        Text("本月暂无历史订单", color = YxjColor.textHint, fontSize = 12.sp)
      }
    }
    // Data is shown inside its own LazyColumn with top and bottom spacers, and load-more controls
    // appear only while more pages exist.
    RetainedListPresentation.DATA -> LazyColumn(Modifier.fillMaxSize()) {
      item { Spacer(Modifier.height(6.dp)) }
      // Rows with an order number are keyed by it, so their item state follows the order across
      // appends; rows without one get a key built from the hashes of their time fields and the
      // whole row.
      items(items, key = { row ->
        val number = (row["orderNo"] as? String).orEmpty()
        if (number.isNotBlank()) "history:$number" else {
          val delivered = (row["deliveredAt"] as? String).orEmpty()
          val created = (row["createTime"] as? String).orEmpty()
          "history-fallback:${delivered.isNotBlank()}:${delivered.hashCode()}:${created.hashCode()}:${row.hashCode()}"
        }
      }) { row ->
        // The row opens its order (orderId), not the task id; without one it is unclickable.
        val route = historyOrderRoute(row)
        HistoryRow(row, onClick = if (route != null) {
          { nav.navigate(route) }
        } else null)
      }
      if (hasMore) {
        item {
          Box(Modifier.fillMaxWidth().padding(14.dp), contentAlignment = Alignment.Center) {
            // Disabled while an append runs; requestNextPage has its own guard against the same
            // case.
            TextButton(
              enabled = !appending,
              onClick = {
                requestNextPage()
              }
            ) {
              Text(if (appending) "正在加载更多…" else "加载更多", color = YxjColor.primary, fontSize = 12.sp)
            }
          }
        }
        // The append error is shown only while more pages remain, under the button that retries
        // it.
        appendError?.let { error -> item { Text("加载更多失败：${error}，点上方按钮重试", color = YxjColor.warning, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 14.dp)) } }
      }
      // Bottom padding so the last card or button is not pressed against the screen edge.
      item { Spacer(Modifier.height(80.dp)) }
    }
    else -> Unit
  }
}
