package tmpres;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;
import androidx.fragment.app.FragmentActivity;
import com.elsazo.myki_pet.R;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TmpInflateAllTest {
    @Test
    public void inflateAll() throws Exception {
        StringBuilder fails = new StringBuilder();
        new File("/tmp/resshots").mkdirs();
        for (Field f : R.layout.class.getFields()) {
            if (f.getName().startsWith("abc_") || f.getName().startsWith("design_") || f.getName().startsWith("mtrl_")
                    || f.getName().startsWith("material_") || f.getName().startsWith("notification_")
                    || f.getName().startsWith("support_") || f.getName().startsWith("test_")
                    || f.getName().startsWith("select_dialog") || f.getName().startsWith("custom_dialog_x")) continue;
            int id = f.getInt(null);
            try {
                FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).get();
                a.setTheme(R.style.AppTheme);
                Robolectric.buildActivity(FragmentActivity.class);
                org.robolectric.android.controller.ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class);
                a = c.get();
                a.setTheme(R.style.AppTheme);
                c.create().start().resume();
                FrameLayout parent = new FrameLayout(a);
                View v = a.getLayoutInflater().inflate(id, parent, false);
                int w = 320, h = 470;
                v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
                int mh = Math.max(1, v.getMeasuredHeight());
                v.layout(0, 0, w, mh);
                Bitmap b = Bitmap.createBitmap(w, mh, Bitmap.Config.ARGB_8888);
                b.eraseColor(0xffffffff);
                v.draw(new Canvas(b));
                try (FileOutputStream o = new FileOutputStream("/tmp/resshots/" + f.getName() + ".png")) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, o);
                }
                System.out.println("OK " + f.getName() + " h=" + mh);
            } catch (Throwable t) {
                fails.append(f.getName()).append(": ").append(t).append(t.getCause() != null ? " / " + t.getCause() : "").append('\n');
            }
        }
        System.out.println("FAILS:\n" + fails);
    }
}
