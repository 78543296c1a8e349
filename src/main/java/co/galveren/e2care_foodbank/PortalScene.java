/*
 * Hosts the portal's pages in one frame container and applies the saved text-size theme and
 * language before laying them out. onCreate builds the screen once. refreshView, a hook inherited
 * from MyCustomActivity, builds it again and recreates the page currently shown so that it
 * inflates with the new theme and locale. mThemeControl, mLocaleControl and init come from the
 * superclass.
 */
package co.galveren.e2care_foodbank;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.Locale;

public class PortalScene extends MyCustomActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onBuild(false);
    }

    private void onBuild(Boolean recreate)
    {
        // The theme is set before setContentView below so the new layout uses it; 1 and 3 pick
        // smaller and larger text, and any other value picks the normal theme.
        switch (mThemeControl){
            case 1:
                setTheme(R.style.SmallerTheme);
                break;
            case 3:
                setTheme(R.style.LargerTheme);
                break;
            default:
                setTheme(R.style.NormalTheme);
                break;
        }

        Locale locale = new Locale(mLocaleControl);
        // setDefault changes the default locale for the whole process, and updateConfiguration
        // makes the base context's resource lookups use the new language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_portal_scene);

        if (!recreate) {
            // A restored activity (after rotation or a process restart) already holds its page.
            if (getSupportFragmentManager().findFragmentById(R.id.frame_container) == null)
                getSupportFragmentManager().beginTransaction().add(R.id.frame_container, new MainFragment()).commit();
        }else {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);

            if (fragment instanceof MainFragment) {
                fragment = new MainFragment();
            } else if (fragment instanceof Section1Fragment) {
                fragment = new Section1Fragment();
            } else if (fragment instanceof Section1Fragment_detail) {
                fragment = new Section1Fragment_detail();
            } else if (fragment instanceof Section2Fragment) {
                fragment = new Section2Fragment();
            } else if (fragment instanceof Section3Fragment) {
                fragment = new Section3Fragment();
            } else if (fragment instanceof Section4Fragment) {
                fragment = new Section4Fragment();
            } else if (fragment instanceof Section5Fragment) {
                fragment = new Section5Fragment();
            } else if (fragment instanceof Section5Fragment_detail) {
                fragment = new Section5Fragment_detail();
            } else if (fragment instanceof Section7Fragment) {
                fragment = new Section7Fragment();
            } else if (fragment instanceof Section8Fragment) {
                fragment = new Section8Fragment();
            } else if (fragment instanceof OrganisationFragment) {
                fragment = new OrganisationFragment();
            }

            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        }

        init();
    }

    /**
     * Looks up a resource id by name and type in this app's package. getIdentifier returns 0 when
     * no such resource exists; -1 is returned only when the lookup throws.
     */
    public static int getResourceId(String pVariableName, String pResourcename, Activity activity) {
        try {
            return activity.getResources().getIdentifier(pVariableName, pResourcename, activity.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    protected void refreshView()
    {
        // Passing true keeps the page currently shown instead of going back to MainFragment.
        onBuild(true);
    }
}
