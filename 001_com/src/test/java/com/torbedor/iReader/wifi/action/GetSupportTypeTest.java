package com.torbedor.iReader.wifi.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.browser.ExtensionFilter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torbedor.iReader.wifi.liteserver.ActionResponse;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J24: a sending phone first asks the receiving one which file types it takes. */
@RunWith(RobolectricTestRunner.class)
public class GetSupportTypeTest {

    @Test
    public void answersTheDocumentTypesAsJson() throws Exception {
        ActionResponse response = new GetSupportType().handle("/getSupportType", null);
        response.httpMsg = new StringBuilder("not sent");

        JSONObject json = JSON.parseObject(JSON.toJSONString(response));
        assertEquals(0, json.getIntValue("code"));
        assertEquals("success", json.getString("msg"));
        assertEquals(Arrays.asList(ExtensionFilter.documentTypes), json.getJSONArray("body").toJavaList(String.class));
        assertFalse(json.containsKey("httpMsg"));
    }
}
