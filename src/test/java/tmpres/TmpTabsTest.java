package tmpres;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import com.elsazo.myki_pet.R;
import com.elsazo.myki_pet.Utils;
import com.elsazo.myki_pet.activities.BaseTabsActivity;
import com.elsazo.myki_pet.activities.MainActivity;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import standin.AppServer;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TmpTabsTest {
    static void spin(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
    }
    static void shot(android.app.Activity a, String n) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/resshots/S_" + n + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
    @Test
    public void tabs() throws Exception {
        AppServer server = AppServer.start();
        Utils.baseUrl = server.baseUrl();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        spin(300);
        ((EditText) m.findViewById(R.id.et_profile_name)).setText("demo");
        ((EditText) m.findViewById(R.id.et_password)).setText("demo1234");
        ((Button) m.findViewById(R.id.btn_enter_profile)).performClick();
        spin(3000);
        Intent next = shadowOf(m).getNextStartedActivity();
        System.out.println("NEXT " + next + " requests " + server.requests());
        BaseTabsActivity t = Robolectric.buildActivity(BaseTabsActivity.class, next).setup().get();
        spin(4000);
        for (int i = 0; i < 4; i++) {
            try {
                t.viewPager.setCurrentItem(i, false);
                spin(1500);
                shot(t, "tab" + i);
            } catch (Throwable e) { System.out.println("TAB " + i + " " + e); e.printStackTrace(System.out); }
        }
        System.out.println("REQ " + server.requests());
        server.stop();
    }
}
