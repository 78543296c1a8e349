package co.galveren.e2care_foodbank;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;

public class FoodJobsTest extends AppTest {
    @Test
    public void probe() throws Exception {
        PortalScene portal = openPortal("0", "", -1);
        Fragment f = page(portal, 1);
        ExpandableListView list = f.getView().findViewById(R.id.item_list);
        System.out.println("PROBE groups " + list.getExpandableListAdapter().getGroupCount() + " children " + list.getChildCount());
        System.out.println("PROBE texts " + texts(f.getView()));
        list.performItemClick(list.getChildAt(2), 2, 2);
        idle();
        System.out.println("PROBE after expand children " + list.getChildCount() + " " + texts(list));
        shadowLayout();
        System.out.println("PROBE after layout children " + list.getChildCount() + " " + texts(list));
        System.out.println("PROBE graphics " + android.graphics.BitmapFactory.class + " " + System.getProperty("robolectric.graphicsMode"));
    }
    static void shadowLayout() throws Exception {
        org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
