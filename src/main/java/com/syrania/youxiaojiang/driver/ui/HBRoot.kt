package com.syrania.youxiaojiang.driver.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.syrania.youxiaojiang.driver.data.SessionExpiry
import com.syrania.youxiaojiang.driver.data.session.completeDriverLogout
import com.syrania.youxiaojiang.driver.data.session.retryPendingDriverLogoutsInBackground
import com.syrania.youxiaojiang.driver.data.shouldHandleDriverSessionExpiry
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import com.syrania.youxiaojiang.driver.data.ws.ChatWs
import com.syrania.youxiaojiang.driver.service.LocationService
import com.syrania.youxiaojiang.driver.ui.screens.login.LoginScreen
import com.syrania.youxiaojiang.driver.ui.screens.main.MainScreen
import com.syrania.youxiaojiang.driver.ui.screens.main.MainTabScreen
import com.syrania.youxiaojiang.driver.ui.screens.earning.EarningCenterScreen
import com.syrania.youxiaojiang.driver.ui.screens.earning.WithdrawScreen
import com.syrania.youxiaojiang.driver.ui.screens.profile.DriverMessageScreen
import com.syrania.youxiaojiang.driver.ui.screens.profile.DriverSupportChatScreen
import com.syrania.youxiaojiang.driver.ui.screens.profile.HistoryOrderScreen
import com.syrania.youxiaojiang.driver.ui.screens.profile.PreferenceScreen
import com.syrania.youxiaojiang.driver.ui.screens.profile.RatingsScreen
import com.syrania.youxiaojiang.driver.ui.screens.evidence.EvidenceUploadScreen
import com.syrania.youxiaojiang.driver.ui.screens.order.OrderDetailScreen
import com.syrania.youxiaojiang.driver.ui.screens.order.OrdersScreen
import com.syrania.youxiaojiang.driver.ui.screens.scan.ScanScreen
import com.syrania.youxiaojiang.driver.ui.screens.task.DeliveryTaskScreen
import com.syrania.youxiaojiang.driver.ui.screens.service.ServiceTasksScreen
import com.syrania.youxiaojiang.driver.ui.screens.heatmap.HeatmapScreen
import com.syrania.youxiaojiang.driver.ui.screens.route.MultiOrderRouteScreen
import com.syrania.youxiaojiang.driver.ui.screens.level.DriverLevelScreen
import com.syrania.youxiaojiang.driver.ui.screens.sync.SyncCenterScreen
import com.syrania.youxiaojiang.driver.ui.screens.training.CourseDetailScreen
import com.syrania.youxiaojiang.driver.ui.screens.training.ExamScreen
import com.syrania.youxiaojiang.driver.ui.screens.training.SafetyTrainingScreen

/**
 * Root composable that owns the navigation controller, mirrors the shared session state into
 * navigation, and maps every route string to its screen; the logout helper and both effects close
 * over the state declared below.
 */
@Composable
fun HBRoot() {
  val nav = rememberNavController()
  // The start route is picked once, when first composed; later login or expiry changes do not
  // alter it, and are handled by explicit navigate calls instead.
  val start = remember { mutableStateOf(if (TokenStore.isLoggedIn()) "main" else "login") }
  val navBackStackEntry by nav.currentBackStackEntryAsState()
  // Recomposes whenever the shared session value changes; its generation and loggedIn fields are
  // the keys of the session effect below.
  val sessionState by SessionExpiry.session.collectAsState()
  // Guards logout against re-entry and is passed to both main screens along with the logout
  // callback.
  val logoutInFlight = remember { mutableStateOf(false) }
  val context = LocalContext.current

  /**
   * 将待注销会话持久化并清空本地凭证；当前会话已退出时同步会话状态。
   */
  fun logout() {
    if (logoutInFlight.value) return
    // Snapshot the session first so the same request is persisted and cleared even if the store
    // changes during the calls below.
    val request = TokenStore.captureRequestSession()
    // Without a bearer token there is nothing to log out, so the method returns without touching
    // the in-flight flag or session state.
    if (request.bearerToken == null) return

    logoutInFlight.value = true
    // The three steps are passed as lambdas, so completeDriverLogout decides when each one runs;
    // its result tells whether the current session ended.
    val preparation = completeDriverLogout(
      { TokenStore.persistPendingLogoutAndClear(request) },
      { ChatWs.release() },
      { retryPendingDriverLogoutsInBackground() },
    )
    logoutInFlight.value = false

    // Publish the store's new snapshot only when the current session was really logged out, so the
    // session effect can react to the change.
    if (preparation.currentSessionLoggedOut) {
      SessionExpiry.synchronize(TokenStore.captureSession())
    }
  }

  // Keying on the current route as well makes the check run again after any navigation, so a
  // screen reached after expiry is still redirected.
  LaunchedEffect(sessionState.generation, sessionState.loggedIn, navBackStackEntry?.destination?.route) {
    val current = TokenStore.captureSession()
    // When the store and the published state disagree, publish the store first; that change
    // re-runs this effect, and teardown happens only once both agree that no one is logged in.
    if (current != sessionState) {
      SessionExpiry.synchronize(current)
    } else if (!sessionState.loggedIn) {
      // 会话已失效：断开实时连接、停止定位并回到登录页。
      ChatWs.release()
      LocationService.stop(context)
      val route = navBackStackEntry?.destination?.route
      // The route is null before the NavHost shows a destination; skipping the login route avoids
      // navigating to login again on every re-run.
      if (route != null && route != "login") {
        nav.navigate("login") {
          // Popping to the graph root inclusively clears the whole back stack, so Back cannot
          // return to a signed-in screen.
          popUpTo(0) { inclusive = true }
        }
      }
    }
  }

  // With a Unit key, one collector runs for as long as this composable stays composed; collect
  // suspends and handles each expiry event in order.
  LaunchedEffect(Unit) {
    SessionExpiry.event.collect { event ->
      // Ignore events whose cleared session is no longer the current one (a login happened since).
      if (!shouldHandleDriverSessionExpiry(event, SessionExpiry.session.value)) {
        // Returning from the lambda skips only this event; collection goes on with the next one.
        return@collect
      }
      // Events with a blank message are still handled here but show no toast.
      if (event.message.isNotBlank()) {
        android.widget.Toast.makeText(context, event.message, android.widget.Toast.LENGTH_LONG).show()
      }
    }
  }

  NavHost(
    navController = nav,
    startDestination = start.value,
  ) {
    // Popping login inclusively after sign-in means Back from main leaves the app instead of
    // reopening the login screen.
    composable("login") { LoginScreen { nav.navigate("main") { popUpTo("login") { inclusive = true } } } }
    composable("main") { MainScreen(nav, logoutInFlight.value) { logout() } }
    // A separate route from plain "main"; the tab argument is optional and defaults to null when
    // the query is absent.
    composable(
      route = "main?tab={tab}",
      arguments = listOf(navArgument("tab") { type = NavType.StringType; nullable = true; defaultValue = null }),
    ) { MainTabScreen(nav, logoutInFlight.value) { logout() } }

    // 订单列表（带 status 过滤）
    composable(
      route = "orders?status={status}",
      arguments = listOf(navArgument("status") { type = NavType.StringType; nullable = true; defaultValue = null }),
    ) { OrdersScreen(nav) }

    // The id comes from the path segment parsed as a Long; the non-null assertion relies on the
    // arguments bundle being present for this route.
    composable(
      route = "order/{id}",
      arguments = listOf(navArgument("id") { type = NavType.LongType }),
    ) { entry -> OrderDetailScreen(entry.arguments!!.getLong("id"), nav) }

    // The id is declared as a Long argument, but only the controller is passed to the screen.
    composable(
      route = "delivery_task/{id}",
      arguments = listOf(navArgument("id") { type = NavType.LongType }),
    ) { DeliveryTaskScreen(nav) }

    // 扫码
    composable(
      route = "scan?action={action}&id={id}",
      arguments = listOf(
        navArgument("action") { type = NavType.StringType },
        navArgument("id") { type = NavType.StringType; nullable = true; defaultValue = null },
      ),
    ) { entry -> ScanScreen(entry.arguments?.getString("action").orEmpty(), entry.arguments?.getString("id")?.toLongOrNull(), nav) }

    // Proof-photo upload.
    composable(
      route = "evidence_upload?taskId={taskId}&type={type}",
      arguments = listOf(
        navArgument("taskId") { type = NavType.LongType },
        navArgument("type") { type = NavType.StringType },
      ),
    ) { entry -> EvidenceUploadScreen(entry.arguments!!.getLong("taskId"), entry.arguments?.getString("type").orEmpty(), nav) }

    composable("service_tasks") { ServiceTasksScreen(nav) }

    composable("earning_center") { EarningCenterScreen(nav) }
    composable("withdraw") { WithdrawScreen(nav) }
    composable("ratings") { RatingsScreen(nav) }
    composable("driver_message") { DriverMessageScreen(nav) }
    composable("driver_support_chat") { DriverSupportChatScreen(nav) }
    composable("preference") { PreferenceScreen(nav) }
    composable("history_order") { HistoryOrderScreen(nav) }
    // AboutUpdateScreen has no import, so it resolves from this package.
    composable("about_update") { AboutUpdateScreen(nav) }
    // 离线同步中心
    composable("sync_center") { SyncCenterScreen(nav) }
    // 骑手等级
    composable("driver_level") { DriverLevelScreen(nav) }
    // 组合多单规划
    composable("multi_route") { MultiOrderRouteScreen(nav) }
    composable("heatmap") { HeatmapScreen(nav) }
    // 安全与培训：培训列表 / 课程详情 / 在线考试。
    composable("safety_training") { SafetyTrainingScreen(nav) }
    // The course id is parsed from the path as a Long and passed after the controller.
    composable(
      route = "course_detail/{courseId}",
      arguments = listOf(navArgument("courseId") { type = NavType.LongType }),
    ) { entry -> CourseDetailScreen(nav, entry.arguments!!.getLong("courseId")) }
    // Uses the same course id argument as the detail route, so a course detail and its exam take
    // the same id.
    composable(
      route = "exam/{courseId}",
      arguments = listOf(navArgument("courseId") { type = NavType.LongType }),
    ) { entry -> ExamScreen(nav, entry.arguments!!.getLong("courseId")) }
  }
}
