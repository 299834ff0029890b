/*
 * Parses a JSON settings body into a new AdInfoConfig and stores it on the given AdInfo, replacing
 * any earlier config instead of merging into it. The companion function starts from the defaults
 * declared in the constructor and walks the top-level keys of the JSON object. For each section it
 * knows, it reads the expected fields, checks their ranges and falls back to defaults for bad
 * values. Unknown top-level keys are ignored. Most timing values arrive as seconds and are stored
 * as milliseconds, and a body that is not valid JSON is logged and reported while the defaults are
 * still assigned.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the tuning values, with the constructor defaults used whenever the server omits a field or
 * a range check rejects it. Most Long timing fields hold milliseconds produced by multiplying the
 * server's seconds by 1000. vimpDisplayTime, vimpTimerInterval and nextLoadInterval are stored
 * exactly as sent.
 */
data class AdInfoConfig(
	var nextLoadInterval: Int = 0,
	var loadMode: Int = 2,
	var lowSpeedInitNum: Int = 2,
	var initInterval: Long = 4000,
	var loadInterval: Long = 3000,
	var customMaxKeyLength: Int = 50,
	var customMaxValueLength: Int = 100,
	var customMaxKeyNum: Int = 50,
	var preInitNum: Int = 2,
	var adnwTimeout: Int = 3,
	var vimpPixelRate: Int = 50,
	var vimpDisplayTime: Long = 1000,
	var vimpTimerInterval: Long = 1000,
	var availabilityCheck: Int = 1,
	var checkPixelCount: Int = 10,
	var threshold: Int = 10,
	var generateMissingCallback: Int = 0,
	var checkAdView: Int = 0,
	var uiHierarchyCloseTiming: Long = 2000,
	var checkExpiredInterval: Long = 900_000,
	var loadFailedRetryInterval: Long = 60_000,
	var loadFailedRetryMode: Int = 1,
	var sendRetryInfo: Int = 1,
	var playErrorCheckInterval: Long = 0,
	var playErrorCheckCount: Int = 0,
	var playErrorSuspendTime: Long = 0,
	var resendInterval: Long = 0,
	var playedPointInterval: Long = 0,
	var eventLevel: Int = 1,
	var topPriorityLoadingAdNetworkKey: String? = "",
	var initializeCachedData: Int = 0,
	var inhouseAdEnoughFreeSpace: Int = 50,
	var inhouseAdMaxCacheCount: Int = 20,
	var waitForAdnetworkResponse: Int = 0,
	var waitingAdnetworkResponseThreshold: Int = 10,
	var maxFileSize: Float = 1.0f,
	var maxQueuingEventCount: Int = 500,
	var getinfoFailCount: Int = 0,
	var loadingAdnetworkKey: String? = "",

	) {

	companion object {
		/**
		 * Returns nothing and writes its result to adInfo.adInfoConfig instead. A null or blank
		 * body leaves every field at its default. Sections are handled independently, and each
		 * writes its own fields, so the order in which keys() yields them does not change the
		 * outcome.
		 */
		fun getAdInfoConfig(adInfo: AdInfo, bodies: String?) {
			val result = AdInfoConfig()
			// Skipping blank input avoids constructing a JSONObject from empty text, which would
			// throw and be reported as a severe error.
			if (!bodies.isNullOrBlank()) {
				try {
					val config = JSONObject(bodies)

					run {
						val keys = config.keys()
						while (keys.hasNext()) {
							val key = keys.next()
							when (key) {
								"adnw" -> {
									// This catch only swallows a JSONException, for example when
									// "adnw" is not an object. In that case every adnw field keeps
									// its default.
									try {
										val adnw = config.getJSONObject(key)
										adnw.apply {
											if (has("load_mode")) {
												try {
													val mode = getInt("load_mode")
													// Only modes 1 and 2 are accepted, so a value of 3
													// keeps the default of 2. A non-numeric value throws
													// and also yields 2.
													if (mode == 1 || mode == 2) {
														result.loadMode = mode
													}
												} catch (e: JSONException) {
													result.loadMode = 2
												}
												LogUtil.detail_i(
													"adfurikun",
													"load_mode[${result.loadMode}]"
												)
											}

											if (has("low_speed_init_num")) {
												try {
													val num = getInt("low_speed_init_num")
													// Zero or negative counts are ignored and the
													// default of 2 stays, so at least one is always
													// used.
													if (num > 0) {
														result.lowSpeedInitNum = num
													}
												} catch (e: JSONException) {
													result.lowSpeedInitNum = 2
												}
												LogUtil.detail_i(
													"adfurikun",
													"low_speed_init_num[${result.lowSpeedInitNum}]"
												)
											}

											if (has("init_interval")) {
												try {
													// getDouble allows fractional seconds, so 1.5
													// becomes 1500 ms. A value of 0 is accepted and
													// gives 0 ms, while a negative value keeps the 4000
													// ms default.
													val interval = getDouble("init_interval")
													if (interval >= 0) {
														result.initInterval =
															(interval * 1000).toLong()
													}
												} catch (e: JSONException) {
													result.initInterval = 4000
												}
												LogUtil.detail_i(
													"adfurikun",
													"init_interval[${result.initInterval}]"
												)
											}

											if (has("load_interval")) {
												try {
													val interval = getDouble("load_interval")
													if (interval >= 0) {
														result.loadInterval =
															(interval * 1000).toLong()
													}
												} catch (e: JSONException) {
													result.loadInterval = 3000
												}
												LogUtil.detail_i(
													"adfurikun",
													"load_interval[${result.loadInterval}]"
												)
											}

											if (has("pre_init_num")) {
												try {
													val num = getInt("pre_init_num")
													if (num > 0) {
														result.preInitNum = num
													}
												} catch (e: JSONException) {
													result.preInitNum = 2
												}
												LogUtil.detail_i(
													"adfurikun",
													"pre_init_num[${result.preInitNum}]"
												)
											}

											if (has("adnw_timeout")) {
												try {
													val num = getInt("adnw_timeout")
													if (num > 0) {
														result.adnwTimeout = num
													}
												} catch (e: JSONException) {
													result.adnwTimeout = 3
												}
												LogUtil.detail_i(
													"adfurikun",
													"adnw_timeout[${result.adnwTimeout}]"
												)
											}

											if (has("check_expired_interval")) {
												try {
													// The server sends whole seconds. Multiplying by
													// 1000L makes the product a Long, so large values do
													// not overflow Int; 900 becomes 900_000 ms.
													// Non-positive values keep the default.
													val num = getInt("check_expired_interval")
													if (num > 0) {
														result.checkExpiredInterval =
															(num * 1000L)
													}
												} catch (e: JSONException) {
													result.checkExpiredInterval = 900_000
												}
												LogUtil.detail_i(
													"adfurikun",
													"check_expired_interval[${result.checkExpiredInterval}]"
												)
											}

											if (has("load_failed_retry_interval")) {
												try {
													val num = getInt("load_failed_retry_interval")
													if (num > 0) {
														result.loadFailedRetryInterval =
															(num * 1000L)
													}
												} catch (e: JSONException) {
													result.loadFailedRetryInterval = 60_000L
												}
												LogUtil.detail_i(
													"adfurikun",
													"load_failed_retry_interval[${result.loadFailedRetryInterval}]"
												)
											}

											if (has("load_failed_retry_mode")) {
												try {
													val mode = getInt("load_failed_retry_mode")
													// As with load_mode, only 1 and 2 are valid here,
													// and anything else leaves the default of 1.
													if (mode == 1 || mode == 2) {
														result.loadFailedRetryMode = mode
													}
												} catch (e: JSONException) {
													result.loadFailedRetryMode = 1
												}
												LogUtil.detail_i(
													"adfurikun",
													"load_failed_retry_mode[${result.loadFailedRetryMode}]"
												)
											}

											if (has("top_priority_loading_adnetwork_key")) {
												try {
													result.topPriorityLoadingAdNetworkKey =
														optString("top_priority_loading_adnetwork_key")
												} catch (e: JSONException) {
													result.topPriorityLoadingAdNetworkKey = ""
												}
												LogUtil.detail_i(
													"adfurikun",
													"top_priority_loading_adnetwork_key[${result.topPriorityLoadingAdNetworkKey}]"
												)
											}

											if (has("wait_for_adnetwork_response")) {
												// get returns the raw JSON value without coercing
												// its type. Util.convertJSONBooleanToInt interprets
												// it, and its Int result is stored unchanged, with
												// no range check here.
												val value = adnw.get("wait_for_adnetwork_response")
												val converted =
													Util.convertJSONBooleanToInt(value, 0, 1, 0)
												result.waitForAdnetworkResponse = converted
												LogUtil.detail_i(
													"adfurikun",
													"wait_for_adnetwork_response[${result.waitForAdnetworkResponse}]"
												)
											}

											if (has("waiting_adnetwork_response_threshold")) {
												// optInt yields 0 for a non-numeric value, so text,
												// zero and negatives all end up as the default
												// threshold of 10.
												result.waitingAdnetworkResponseThreshold =
													optInt("waiting_adnetwork_response_threshold")
												if (result.waitingAdnetworkResponseThreshold <= 0) {
													result.waitingAdnetworkResponseThreshold = 10
												}
												LogUtil.detail_i(
													"adfurikun",
													"waiting_adnetwork_response_threshold[${result.waitingAdnetworkResponseThreshold}]"
												)
											}
										}
									} catch (e: JSONException) {
									}
								}
								"failover" -> {
									// This section catches any Exception, not only JSONException.
									// Both values are logged even when their keys are absent,
									// which prints the defaults 0 and "".
									try {
										val failover = config.getJSONObject(key)
										failover.apply {
											if (has("getinfo_fail_count")) {
												result.getinfoFailCount =
													optInt("getinfo_fail_count")
											}
											LogUtil.detail_i(
												"adfurikun",
												"getinfo_fail_count[${result.getinfoFailCount}]"
											)
											if (has("loading_adnetwork_key")) {
												result.loadingAdnetworkKey =
													optString("loading_adnetwork_key")
											}
											LogUtil.detail_i(
												"adfurikun",
												"loading_adnetwork_key[${result.loadingAdnetworkKey}]"
											)
										}
									} catch (e: Exception) {
									}
								}
								"image_inhouse_ad" -> {
									try {
										val inhouseAd = config.getJSONObject(key)
										inhouseAd.apply {
											if (has("enough_free_space")) {
												val space = optInt("enough_free_space")
												// The range 0..1000 is inclusive. A value of 1001
												// resets to 50. A non-numeric value reads as 0
												// through optInt, and because 0 is in range, it is
												// stored as 0.
												if (space in 0..1000) {
													result.inhouseAdEnoughFreeSpace = space
												} else {
													result.inhouseAdEnoughFreeSpace = 50
												}
											}
											LogUtil.detail_i(
												"adfurikun",
												"enough_free_space[${result.inhouseAdEnoughFreeSpace}]"
											)
											if (has("max_cache_count")) {
												val maxCacheCount = optInt("max_cache_count")
												// This uses the same inclusive 0..1000 window as
												// enough_free_space, with 20 as the fallback for
												// out-of-range values.
												if (maxCacheCount in 0..1000) {
													result.inhouseAdMaxCacheCount = maxCacheCount
												} else {
													result.inhouseAdMaxCacheCount = 20
												}
											}
											LogUtil.detail_i(
												"adfurikun",
												"max_cache_count[${result.inhouseAdMaxCacheCount}]"
											)
										}
									} catch (e: Exception) {
									}
								}
								"custom_params" -> {
									try {
										val customParams = config.getJSONObject(key)
										customParams.apply {
											if (has("max_key_length")) {
												try {
													// No range check is applied, so any integer,
													// including zero or a negative number, is stored.
													// Only a non-integer value falls back to 50.
													result.customMaxKeyLength = getInt("max_key_length")
												} catch (e: JSONException) {
													result.customMaxKeyLength = 50
												}
												LogUtil.detail_i(
													"adfurikun",
													"max_key_length[${result.customMaxKeyLength}]"
												)
											}
											if (has("max_value_length")) {
												try {
													result.customMaxValueLength =
														getInt("max_value_length")
												} catch (e: JSONException) {
													result.customMaxValueLength = 100
												}
												LogUtil.detail_i(
													"adfurikun",
													"max_value_length[${result.customMaxValueLength}]"
												)
											}
											if (has("max_key_num")) {
												try {
													result.customMaxKeyNum = getInt("max_key_num")
												} catch (e: JSONException) {
													result.customMaxKeyNum = 50
												}
												LogUtil.detail_i(
													"adfurikun",
													"max_key_num[${result.customMaxKeyNum}]"
												)
											}
										}
									} catch (e: JSONException) {
									}
								}
								"play_error" -> {
									try {
										val playError = config.getJSONObject(key)
										playError.apply {
											if (has("check_interval")) {
												// The seconds are converted to milliseconds, so 5
												// becomes 5000. A non-numeric value reads as 0 and
												// is stored as 0 ms rather than a default.
												result.playErrorCheckInterval =
													optInt("check_interval") * 1000L
											}
											LogUtil.detail_i(
												"adfurikun",
												"check_interval[${result.playErrorCheckInterval}]"
											)
											if (has("check_count")) {
												result.playErrorCheckCount = optInt("check_count")
											}
											LogUtil.detail_i(
												"adfurikun",
												"check_count[${result.playErrorCheckCount}]"
											)
											if (has("suspend_time")) {
												result.playErrorSuspendTime =
													optInt("suspend_time") * 1000L
											}
											LogUtil.detail_i(
												"adfurikun",
												"suspend_time[${result.playErrorSuspendTime}]"
											)
										}
									} catch (e: Exception) {
									}
								}
								"callback_check" -> {
									try {
										val callbackCheck = config.getJSONObject(key)
										callbackCheck.apply {
											if (has("generate_missing_callback")) {
												// callbackCheck.get is the same receiver as a bare
												// get inside apply. Both flags default to 0 when
												// they are absent.
												val value = callbackCheck.get("generate_missing_callback")
												val converted =
													Util.convertJSONBooleanToInt(value, 0, 1, 0)
												result.generateMissingCallback = converted
												LogUtil.detail_i(
													"adfurikun",
													"generate_missing_callback[${result.generateMissingCallback}]"
												)
											}
											if (has("check_ad_view")) {
												val value = callbackCheck.get("check_ad_view")
												val converted =
													Util.convertJSONBooleanToInt(value, 0, 1, 0)
												result.checkAdView = converted
												LogUtil.detail_i(
													"adfurikun",
													"check_ad_view[${result.checkAdView}]"
												)
											}
										}
									} catch (e: JSONException) {
									}
								}
								"request" -> {
									try {
										val request = config.getJSONObject(key)
										request.apply {
											if (has("next_load_interval")) {
												// The value is stored as the raw integer, with no
												// seconds-to-milliseconds conversion. If "request"
												// is not an object or this field is not an integer,
												// the catch below sets 0.
												result.nextLoadInterval = getInt("next_load_interval")
											}
										}
									} catch (e: JSONException) {
										result.nextLoadInterval = 0
									}
									LogUtil.detail_i(
										"adfurikun",
										"next_load_interval[${result.nextLoadInterval}]"
									)
								}
								"inventory" -> {
									try {
										val inventory = config.getJSONObject(key)
										inventory.apply {
											if (has("availability_check")) {
												val value = get("availability_check")
												// The last argument here is 1, where the other
												// boolean-like fields pass 0. This matches the field
												// defaults: 1 for availabilityCheck, 0 for the
												// others.
												val converted = Util.convertJSONBooleanToInt(value, 0, 1, 1)
												result.availabilityCheck = converted
											}
											if (has("check_pixel_count")) {
												try {
													result.checkPixelCount = getInt("check_pixel_count")
												} catch (e: JSONException) {
													result.checkPixelCount = 10
												}
												LogUtil.detail_i(
													"adfurikun",
													"check_pixel_count[${result.checkPixelCount}]"
												)
											}
											if (has("threshold")) {
												try {
													result.threshold = getInt("threshold")
												} catch (e: JSONException) {
													result.threshold = 10
												}
												LogUtil.detail_i(
													"adfurikun",
													"threshold[${result.threshold}]"
												)
											}
										}
									} catch (e: JSONException) {
										// The inner getInt calls catch their own errors, so this
										// catch runs only when "inventory" itself is not an
										// object. It restores only availabilityCheck, which is
										// logged below whether or not the key existed.
										result.availabilityCheck = 1
									}
									LogUtil.detail_i(
										"adfurikun",
										"availability_check[${result.availabilityCheck}]"
									)
								}
								"viewability_definitions" -> {
									try {
										val vimp = config.getJSONObject(key)
										vimp.apply {
											if (has("pixel_rate")) {
												// The try is used as an expression, so a non-integer
												// value assigns 50 directly rather than needing a
												// separate reset.
												result.vimpPixelRate = try {
													getInt("pixel_rate")
												} catch (e: JSONException) {
													50
												}
												LogUtil.detail_i(
													"adfurikun",
													"pixel_rate[${result.vimpPixelRate}]"
												)
											}
											if (has("display_time")) {
												result.vimpDisplayTime = try {
													// Unlike most timing fields, this value is not
													// multiplied by 1000, so it is used exactly as the
													// server sends it.
													getLong("display_time")
												} catch (e: JSONException) {
													1000L
												}
												LogUtil.detail_i(
													"adfurikun",
													"display_time[${result.vimpDisplayTime}]"
												)
											}
											if (has("timer_interval")) {
												result.vimpTimerInterval = try {
													getLong("timer_interval")
												} catch (e: JSONException) {
													1000L
												}
												LogUtil.detail_i(
													"adfurikun",
													"timer_interval[${result.vimpTimerInterval}]"
												)
											}
										}
									} catch (e: JSONException) {
									}
								}
								"ui_hierarchy" -> {
									try {
										val uiHierarchy = config.getJSONObject(key)
										uiHierarchy.apply {
											if (has("close_timing")) {
												// The seconds are converted to milliseconds, so 3
												// becomes 3000 ms. Zero, negative or non-numeric
												// values give 0 or less and fall back to 2000.
												result.uiHierarchyCloseTiming =
													optInt("close_timing") * 1000L
												if (result.uiHierarchyCloseTiming <= 0) {
													result.uiHierarchyCloseTiming = 2000
												}
											}
										}
									} catch (e: JSONException) {
										// This catch runs when "ui_hierarchy" is not an object,
										// and it keeps the 2000 ms default.
										result.uiHierarchyCloseTiming = 2000
									}
									LogUtil.detail_i(
										"adfurikun",
										"close_timing[${result.uiHierarchyCloseTiming}]"
									)
								}
								"event" -> {
									try {
										val event = config.getJSONObject(key)
										event.apply {
											if (has("send_retry_information")) {
												val value = get("send_retry_information")
												val converted = Util.convertJSONBooleanToInt(value, 0, 1, 1)
												result.sendRetryInfo = converted
												LogUtil.detail_i(
													"adfurikun",
													"send_retry_information[${result.sendRetryInfo}]"
												)
											}

											if (has("resend_interval")) {
												// There is no inner try, so a non-integer value
												// throws to the outer catch. That skips
												// played_point_interval, event_level, max_file_size
												// and max_queuing_event_count, while keeping
												// sendRetryInfo if it was already read.
												result.resendInterval = getInt("resend_interval") * 1000L
												LogUtil.detail_i(
													"adfurikun",
													"resend_interval[${result.resendInterval}]"
												)
											}

											if (has("played_point_interval")) {
												result.playedPointInterval =
													getInt("played_point_interval") * 1000L
												LogUtil.detail_i(
													"adfurikun",
													"played_point_interval[${result.playedPointInterval}]"
												)
											}

											if (has("event_level")) {
												// event_level is stored without a range check, and
												// it replaces the default of 1.
												result.eventLevel = getInt("event_level")
												LogUtil.detail_i(
													"adfurikun",
													"event_level[${result.eventLevel}]"
												)
											}

											if (has("max_file_size")) {
												// The value is read as a double and narrowed to
												// Float, so 2.5 becomes 2.5f. Zero or negative sizes
												// reset to 1.0f.
												result.maxFileSize = getDouble("max_file_size").toFloat()
												if (result.maxFileSize <= 0.0f) {
													result.maxFileSize = 1.0f
												}
												LogUtil.detail_i(
													"adfurikun",
													"max_file_size[${result.maxFileSize}]"
												)
											}

											if (has("max_queuing_event_count")) {
												// A count of zero or less resets to 500, so the
												// stored limit is always positive when the key is
												// present.
												result.maxQueuingEventCount = getInt("max_queuing_event_count")
												if (result.maxQueuingEventCount <= 0) {
													result.maxQueuingEventCount = 500
												}
												LogUtil.detail_i(
													"adfurikun",
													"max_queuing_event_count[${result.maxQueuingEventCount}]"
												)
											}
										}
									} catch (e: JSONException) {
									}
								}
								"initialize_cached_data" -> {
									try {
										// Unlike the other sections, this key holds a top-level
										// scalar rather than an object, so it is read with get on
										// the root config.
										val value = config.get(key)
										val converted =
											Util.convertJSONBooleanToInt(value, 0, 1, 0)
										result.initializeCachedData = converted
									} catch (ignore: Exception) {
									}
									LogUtil.detail_i(
										"adfurikun",
										"initialize_cached_data[${result.initializeCachedData}]"
									)
								}
								else -> {}
							}
						}
					}

				} catch (e: JSONException) {
					// This is reached mainly when the body cannot be parsed as a JSON object,
					// because each section catches its own errors. The failure is logged and sent
					// with the app id from adInfo.
					LogUtil.debug_e("adfurikun", "JSONException")
					LogUtil.debug_e("adfurikun", e)
					AdfurikunEventTracker.sendSevereError(
						message = e.localizedMessage,
						appId = adInfo.appId
					)
				}
			}
			// The result is assigned even after a blank body or a parse failure. If an unexpected
			// exception escapes mid-loop, it propagates and the assignment does not happen.
			adInfo.adInfoConfig = result
		}
	}
}
