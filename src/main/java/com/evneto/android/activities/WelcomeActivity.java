/*
 * Acts as the welcome screen: a header image with a parallax effect, the app version, buttons to
 * log in or pay with a code, and dialogs listing browsers, email apps or apps that answer a custom
 * URI scheme. View heights are read when the window gains focus, after layout has produced real
 * sizes, so positioning and the scroll listener are set up there rather than in onCreate. A URL
 * passed in as an extra is opened from onResume after a one-second delay. Back sends the user to
 * the launcher home instead of closing this screen.
 */
package com.evneto.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evneto.android.Constants;
import com.evneto.android.Evneto;
import com.evneto.android.R;
import com.evneto.android.domain.ApplicationItem;
import com.evneto.android.widgets.NavigationAdapter;
import com.evneto.android.widgets.ObservableScrollView;
import com.evneto.android.widgets.ScrollViewListener;
import com.nineoldandroids.view.ViewHelper;

import java.util.LinkedList;
import java.util.List;

public class WelcomeActivity extends EvnetoActivity {

    private static final String TAG = WelcomeActivity.class.getSimpleName();
    
    /**
     * URL taken from the launching intent's extras. The delayed runnable in onResume opens it and
     * then clears it, so later resumes do not open it again.
     */
    private String intentUrl;

    ImageView headerView;
    View logoBackground;
    TextView evnetoVersion;
    ImageView logo;
    ObservableScrollView scrollView;
    LinearLayout scrollViewContent;
    View appCard;
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // This runs on every focus gain, so the logo position, background size, padding and scroll
        // listener are all applied again each time.
        if(hasFocus) {
            // Size the logo background to the height of the ActionBar (plus status bar on KitKat and later).
            int actionBarHeight = getResources()
                    .getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);
            // Example with a 56 px bar, a 40 px logo and a 24 px status bar: on KitKat and later
            // the logo's top sits at 8 + 24 = 32 and the background is 80 px tall. Earlier
            // versions get 8 and 56.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Vertically center logo inside ActionBar
                int statusBarHeight = getResources()
                        .getDimensionPixelSize(getResources().getIdentifier("status_bar_height", "dimen", "android"));
                ViewHelper.setY(logo, (actionBarHeight - logo.getHeight()) / 2 + statusBarHeight);
                actionBarHeight = statusBarHeight + actionBarHeight;
            } else {
                // Vertically center logo inside ActionBar
                ViewHelper.setY(logo, (actionBarHeight - logo.getHeight()) / 2);
            }
            logoBackground.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, actionBarHeight));
    
            // Translate the scroll_view_content Y value by the height of the header_view.
            scrollViewContent.setPadding(0, headerView.getHeight(), 0, 0);
    
            // Setup the scroll listener.
            scrollView.setScrollViewListener(new ScrollViewListener() {
    
                @Override
                public void onScrollChanged(ObservableScrollView s, int x, int y, int oldX, int oldY) {
                    float scrollViewY = s.getScrollY();
                    // Header view moves up at half the speed as scroll view.
                    ViewHelper.setY(headerView, -scrollViewY / 2.0f);
    
                    // Set the alpha of logoBackground proportionally to
                    // how far header_view has scrolled up of the screen.
                    float gradientRange = headerView.getHeight();
                    // The formula reduces to scroll divided by header height. With a 300 px
                    // header, scrolling 150 px gives 0.5, scrolling 0 gives 0, and scrolling 400
                    // gives 1.33, which the clamp below cuts to 1.
                    float alpha = 1.0f - (gradientRange - scrollViewY) / gradientRange;
                    if(alpha < 0) alpha = 0;
                    if(alpha > 1) alpha = 1;
                    ViewHelper.setAlpha(logoBackground, alpha);
                }
            });
        
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.welcome_activity);
        
        intentUrl = (String) getExtraSerializable(Constants.EXTRA_INTENT_URL);
        
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.hide();
        
        scrollView = (ObservableScrollView) findViewById(R.id.scroll_view);
        scrollViewContent = (LinearLayout) findViewById(R.id.scroll_view_content);
        headerView =(ImageView) findViewById(R.id.header_view);
        logoBackground = findViewById(R.id.logo_background);
        evnetoVersion = (TextView) findViewById(R.id.evneto_version);
        // The logo background starts fully transparent and becomes visible only as the scroll
        // listener raises its alpha.
        ViewHelper.setAlpha(logoBackground, 0.0f);
        logo = (ImageView) findViewById(R.id.logo);
        appCard = findViewById(R.id.app_card);
        
        
        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            evnetoVersion.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        
        // The app card is shown only if some installed activity handles the custom scheme;
        // otherwise it keeps the visibility set in the layout.
        if(hasAppsForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("khipuinstalled://")))) {
            appCard.setVisibility(View.VISIBLE);
        }
        
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both null and an empty string mean there is no URL to open.
        if(intentUrl != null && !"".equals(intentUrl)) {
            
            Evneto.PleaseWait();
            
            Handler handler = new Handler();
            // After one second the indicator shown by Evneto.PleaseWait is hidden and the URL is
            // opened, but only if some activity resolves it; otherwise the URL is silently
            // dropped. Clearing intentUrl inside the runnable stops later resumes from opening it
            // again.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl));
                    intentUrl = null;
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Evneto.hideProgressDialog();
                    if(hasAppsForIntent(intent)) {
                        startActivity(intent);
                    } 
                }
            }, 1000);
        } 
    }
    
    /**
     * The View parameter lets these methods act as click handlers declared in the layout.
     * CLEAR_TOP removes any activities above an existing instance of the target.
     */
    public synchronized void goToLogin(View view) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    
    public synchronized void goToPosPayment(View view) {
        Intent intent = new Intent(this, PosPaymentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    
    public synchronized void showBrowsers(View view) {
        // This view intent is used only to find which apps resolve it; the chosen app is started
        // through its own launch intent.
        final Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://paymentsite.example"));
        showAppsForIntent(view, intentBrowser, getResources().getString(R.string.showBrowsersTitle));
    }

    public synchronized void showEmailReaders(View view) {
        final Intent intentEmailFull = new Intent(Intent.ACTION_SENDTO);
        // A bare mailto URI with ACTION_SENDTO matches email apps, not general share targets.
        intentEmailFull.setData(Uri.parse("mailto:"));
        showAppsForIntent(view, intentEmailFull, getResources().getString(R.string.showEmailReaderTitle));
    }
    
    public synchronized void showEvnetoApps(View view) {
        final Intent intentEvnetoApps = new Intent(Intent.ACTION_VIEW, Uri.parse("khipuinstalled://"));
        showAppsForIntent(view, intentEvnetoApps, getResources().getString(R.string.showEvnetoAppsTitle));
    }

    /**
     * MATCH_DEFAULT_ONLY limits the query to activities that declare the default category, which
     * are the ones an implicit startActivity can reach. One match is enough to return true.
     */
    private boolean hasAppsForIntent(Intent intent) {

        final List<ResolveInfo> resolveInfoList = getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (resolveInfoList.size() > 0) {
            return true;
        } else {
            return false;
        }
        
    }
    
    private void showAppsForIntent(View view, Intent intent, String title) {
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> resolveInfoList = getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // Items are added in query order, so a position in the dialog maps straight back to its
        // ResolveInfo through applicationItems.
        final List<ApplicationItem> applicationItems = new LinkedList<ApplicationItem>();

        for (final ResolveInfo resolveInfo : resolveInfoList) {
            final String applicationName = resolveInfo.loadLabel(packageManager).toString();
            final Drawable applicationIcon = resolveInfo.loadIcon(packageManager);
            applicationItems.add(new ApplicationItem(resolveInfo, applicationName, applicationIcon));
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(view.getContext());
        // With no matches, the user gets a plain message with an OK button instead of an empty
        // list.
        if (applicationItems.size() == 0) {
            adb.setMessage(R.string.noApplicationsFound);
            adb.setPositiveButton(getString(R.string.okLabel), null);
            adb.show();
        } else {
            // The first entry starts out checked, but nothing opens until the user taps an entry.
            // Cancel only closes the dialog.
            final NavigationAdapter<ApplicationItem> _navigationAdapter = new NavigationAdapter<ApplicationItem>(this,
                    applicationItems);
            // Picking an entry starts that package's launch intent, not the queried intent, so the
            // URL or mailto data is not passed on. A package without a launcher has none, and
            // then nothing opens.
            adb.setSingleChoiceItems(_navigationAdapter, 0, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = packageManager.getLaunchIntentForPackage(applicationItems.get(which).getResolveInfo().activityInfo.packageName);
                    dialog.dismiss();
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            });
            adb.setTitle(title);

            adb.setNegativeButton(getString(R.string.cancel), null);
            adb.show();
        }
    }
        

    @Override
    public void onBackPressed() {
        // Back opens the launcher home screen instead of finishing, so this activity is not
        // removed from the back stack.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }
    
    
}
