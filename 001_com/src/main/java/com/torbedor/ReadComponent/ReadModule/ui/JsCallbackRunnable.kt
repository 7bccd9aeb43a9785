/*
 * Parses a JSON reply and drives the fragment's web window from it, so it needs both the common
 * window and the web window when it runs. The "before_close" script runs first. Then the common
 * window is sent through NotifyManager with code 4. Only after that is either a "location" URL
 * loaded or the "callback" script invoked, with "data" inserted as raw argument text.
 */
package com.torbedor.ReadComponent.ReadModule.ui

import com.torbedor.iReader.tools.LOG
import util.StringUtil
import org.json.JSONException
import org.json.JSONObject
import notify.NotifyManager

/**
 * Handles a JS response: runs the "before_close" function, notifies the common window,
 * then either opens "location" or runs the "callback" function.
 */
class JsCallbackRunnable(fragment: BookBrowserFragment, json: String?) : Runnable {

    private val fragment = fragment
    private val json = json

    override fun run() {
        // Nothing runs if either window is missing, and the !! calls below rely on this check.
        if (fragment.getCommonWindow() == null || fragment.webWindow == null) {
            return
        }
        try {
            val info = JSONObject(json)
            val js_on_success = info.optString("callback", "")
            val js_on_success_param: String = info.optString("data", "")
            val js_on_success_deal: String = info.optString("before_close", "")
            val new_topic: String = info.optString("location", "")
            // For example, before_close "f" with data "{a:1}" loads "javascript:f({a:1})", and
            // with empty data it loads "javascript:f()".
            if (!StringUtil.isEmpty(js_on_success_deal) && !StringUtil.isEmpty(js_on_success_param)) {
                fragment.webWindow!!.loadUrl("javascript:" + js_on_success_deal + "(" + js_on_success_param + ")")
            } else if (!StringUtil.isEmpty(js_on_success_deal)) {
                fragment.webWindow!!.loadUrl("javascript:" + js_on_success_deal + "()")
            }
            NotifyManager.instance().send(4, fragment.getCommonWindow())
            // location takes priority, and the callback runs only when location is empty.
            if (!StringUtil.isEmpty(new_topic)) {
                fragment.webWindow!!.loadUrl(new_topic)
            } else if (!StringUtil.isEmpty(js_on_success) && !StringUtil.isEmpty(js_on_success_param)) {
                fragment.webWindow!!.loadUrl("javascript:" + js_on_success + "(" + js_on_success_param + ")")
            } else if (!StringUtil.isEmpty(js_on_success)) {
                fragment.webWindow!!.loadUrl("javascript:" + js_on_success + "()")
            }
        } catch (e: JSONException) {
            // Malformed JSON is only logged, and because parsing comes first, no script or
            // notification runs.
            LOG.e(e)
        }
    }
}
