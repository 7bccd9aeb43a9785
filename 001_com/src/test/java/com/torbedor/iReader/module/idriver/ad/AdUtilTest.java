package com.torbedor.iReader.module.idriver.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J122: without the ad module the reader's page, paragraph and chapter-end slots stay empty and reading goes on. */
@RunWith(RobolectricTestRunner.class)
public class AdUtilTest {

    @Test
    public void noAdModuleMeansNoSlots() {
        AdProxy proxy = ProxyFactory.createProxy(AdProxy.class);
        assertNull(proxy.getAdView("PAGES", null)); // the ad plugin is not installed here: no view
        AdUtil.updateAdSchedule();
        assertEquals(0f, AdUtil.getPageClickRandom(proxy), 0f);
        assertFalse(AdUtil.isLoadAdInsert(null, 1, 2, false, true, "/b.txt", "b", false));
        assertFalse(AdUtil.isShowAdInsert(null, 1, 2, true, true, "/b.txt", false));
        assertFalse(AdUtil.isShowAdFooter(null, 1, "/b.txt", false));
        assertNull(AdUtil.getAdFooterHtml(null, 1));
        assertNull(AdUtil.getAdInsertHtml(null));
    }
}
