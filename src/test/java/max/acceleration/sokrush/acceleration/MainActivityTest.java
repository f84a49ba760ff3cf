package max.acceleration.sokrush.acceleration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final int CHOSEN = 0xffcc0000, OTHER = 0xFF303F9F;

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int background(MainActivity activity, int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        for (int id : new int[] {R.id.drawer_layout, R.id.toolbar, R.id.nav_view, R.id.adView}) {
            assertNotNull(activity.findViewById(id));
        }
        assertNotNull(activity.getSupportActionBar());
        assertEquals("0", text(activity, R.id.textView4));
        assertEquals("0", text(activity, R.id.textView6));
        for (int id : new int[] {R.id.textView11, R.id.textView19, R.id.textView13, R.id.textView17, R.id.textView15}) {
            assertEquals("-", text(activity, id));
        }
        assertEquals(View.GONE, activity.findViewById(R.id.textView21).getVisibility());
        assertEquals("START", text(activity, R.id.textView22));
        assertEquals("km/h", text(activity, R.id.textView10));
        assertEquals(CHOSEN, background(activity, R.id.textView10));
        assertEquals(OTHER, background(activity, R.id.textView9));
        assertEquals(OTHER, background(activity, R.id.textView8));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
    }
}
