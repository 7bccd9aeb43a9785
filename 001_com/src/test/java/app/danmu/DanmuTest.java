/*
 * Builds a real read config, a page view inside a container and a CartoonDanmuController under
 * Robolectric. It reads the danmu state off the page's image view by reflection.
 */
package app.danmu;

import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.vellelor.xincao.likan.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The comic reader's danmu follow the user's on/off setting. */
@RunWith(RobolectricTestRunner.class)
public class DanmuTest {

    /** Danmu turned off stay hidden when the controller is attached again, as on opening another chapter. */
    @Test
    public void offStaysOffOnReattach() throws Exception {
        Config_Read config = ConfigMgr.getInstance().getReadConfig();
        // The setting is saved first, so the finally block can restore it for later tests in the
        // same process.
        boolean was = config.isCartoonDanmuOpened();
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        CartoonPageView page = new CartoonPageView(RuntimeEnvironment.getApplication());
        container.addView(page);
        CartoonDanmuController controller = new CartoonDanmuController();
        try {
            // The first attach runs with danmu on. The setting and the controller are then both
            // turned off before the second attach, which is the case under test.
            config.changeCartoonDanmu(true);
            controller.attach(container);
            config.changeCartoonDanmu(false);
            controller.setEnabled(false);
            controller.attach(container);
            // danmuHidden is a private field of ZoomImageView, read by reflection from the view
            // the page holds under that id.
            Field hidden = ZoomImageView.class.getDeclaredField("danmuHidden");
            hidden.setAccessible(true);
            assertTrue((Boolean) hidden.get(page.findViewById(R.id.cartoon_viewpager_item_iv)));
        } finally {
            // Runs even when the assertion fails, so pages are released and the setting restored.
            controller.releasePages(null, null);
            config.changeCartoonDanmu(was);
        }
    }
}
