/*
 * Reacts to the bottom buttons and exit choice of a WindowTouFangBackConfirm dialog shown over the
 * reading fragment. A right-button press acts by view type: it closes the dialog, jumps to a
 * chapter or reports the shown recommendations. Every press, exit or close ends in a click stat
 * under pageId and the page item held in ref.
 */
package com.torbedor.ReadComponent.ReadModule.ui

import com.torbedor.iReader.ui.fetcher.Model.TouFangBackConfirmBean
import com.torbedor.iReader.ui.window.WindowTouFangBackConfirm
import stat.StatItem
import stat.StatManager
import kotlin.jvm.internal.Ref
import toufang.TouFangManager
import toufang.TouFangManager.ViewType

class TouFangBackConfirmListener(view: WindowTouFangBackConfirm, fragment: BookBrowserFragment, pageId: String, pageItem: Ref.ObjectRef<String>) :
    WindowTouFangBackConfirm.OnBottomBtnClickListener {

    var confirm: WindowTouFangBackConfirm = view
    var fragment: BookBrowserFragment = fragment
    var pageId = pageId
    /**
     * Held as an ObjectRef, so the stats read the element current at click time rather than at
     * construction.
     */
    var ref = pageItem

    override fun onRightButtonClick(
        type: ViewType?,
        position: Int,
        list: List<TouFangBackConfirmBean.BodyBean.RecommendBookBean.RecommendBookItemBean>?
    ) {
        var name = ""
        if (ViewType.VIEW_TYPE_READ_TASK == type) {
            name = "继续阅读"
            confirm?.close()
        } else if (ViewType.VIEW_TYPE_CHAP_PREVIEW == type) {
            name = "去看看"
            confirm?.close()
            fragment?.let {
                // position is shifted down by one, so position 3 is passed to onGotoChap as 2.
                it.getChapterController().onGotoChap(position - 1)
            }
        } else if (ViewType.VIEW_TYPE_RECOMMEND_BOOKS == type) {
            name = "换一批"
            // This list shadows the field ref only inside this branch, and the click stat below
            // still reads the field.
            val ref = ArrayList<StatItem>()
            // Recommendations are reported only for more than three items, so exactly three tracks
            // nothing.
            if (list != null && list.size > 3) {
                for (i in list) {
                    ref.add(StatItem("", "", i.id.toString(), "book"))
                }
                StatManager.trackRecommend(
                    pageId, "投放退出挽留弹窗", "不感兴趣猜您想看", ref
                )
            }
        }
        // Runs for every view type, including a null or unmatched one, which leaves the button
        // name empty.
        StatManager.trackClick(
            pageId, "投放退出挽留弹窗",
            ref.element, arrayListOf(StatItem(name, "", "", "button"))
        )
    }

    override fun onExitClick(isExit: Boolean) {
        confirm?.close()
        if (isExit) {
            fragment?.exitReading()
            // The manager is released only on a real exit, after the fragment has left reading.
            TouFangManager.instance().release()
        }
        val name = if (isExit) "退出阅读" else "关闭"
        StatManager.trackClick(
            pageId, "投放退出挽留弹窗",
            ref.element, arrayListOf(StatItem(name, "", "", "button"))
        )
    }
}
