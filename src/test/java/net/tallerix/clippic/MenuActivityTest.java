package net.tallerix.clippic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

import java.io.File;

import net.tallerix.clippic.util.ImageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    private File appDir;

    @Before
    public void mountExternalStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        appDir = new File(ImageUtil.getFilePath("Clippic"));
    }

    @Test
    public void launcherStartsMainMenuAndDeletesOldBaseFiles() throws Exception {
        File oldBase = new File(appDir, "base2026_1.jpg");
        File saved = new File(appDir, "Clippic2026_1.jpg");
        assertTrue(oldBase.createNewFile());
        assertTrue(saved.createNewFile());

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("net.tallerix.clippicfree");
        assertEquals(MenuActivity.class.getName(), launcher.getComponent().getClassName());
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class, launcher).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.freeversion).getVisibility());
        assertTrue(activity.findViewById(R.id.menu_camera).hasOnClickListeners());
        assertTrue(activity.findViewById(R.id.menu_lib).hasOnClickListeners());
        assertFalse(oldBase.exists());
        assertTrue(saved.exists());
    }
}
