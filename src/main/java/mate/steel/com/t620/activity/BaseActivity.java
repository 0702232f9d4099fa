/*
 * Template for the app's screens. The final onCreate tints the status bar, inflates the subclass
 * layout, binds the shared title-bar views and then calls setupWidgets and initData in that order,
 * unless hasCustomContent asks to skip all of that. Title-bar clicks go through the final onClick,
 * which sends the back button to onBackPressed and every other view to onViewClicked. The title
 * size is derived from screen height and recomputed when the configuration changes.
 */
package mate.steel.com.t620.activity;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ScreenUtils;

import mate.steel.com.t620.R;
import mate.steel.com.t620.appupdate.AppUpdateHelper;
import mate.steel.com.t620.ui.StatusBarUtils;
import mate.steel.com.t620.utils.CommonUtils;

public abstract class BaseActivity extends AutoFinishActity implements View.OnClickListener {

    /**
     * Looked up by id after setContentView; each stays null when the layout lacks that id, and all
     * stay null when hasCustomContent skips the standard setup.
     */
    protected View backButton, settingButton;
    protected TextView titleView;
    protected View contentView;
    protected ImageView settingIcon;

    private void initViews() {
        this.backButton = findViewById(R.id.imageViewBack);
        this.titleView = findViewById(R.id.textViewTitle);
        this.settingButton = findViewById(R.id.btnSetting);
        this.settingIcon = findViewById(R.id.imageViewSetting);
        if (this.backButton != null) {
            this.backButton.setOnClickListener(this);
        }
        if (this.settingButton != null) {
            this.settingButton.setOnClickListener(this);
        }
        // Sized only here and on configuration change, because titleView exists only after the
        // layout is set.
        adjustTitleSize();
    }

    /**
     * 32 px at a reference height of 600 px in landscape or 1024 px in portrait, scaled linearly
     * and truncated: a 1200 px landscape screen gives 32 * 1200 / 600 = 64 px, and a 1280 px
     * portrait screen gives 40 px.
     */
    private void adjustTitleSize() {
        if (ScreenUtils.isLandscape()) {
            CommonUtils.setTextSizePx(this.titleView, (int) ((32f * ScreenUtils.getScreenHeight()) / 600f));
        } else {
            CommonUtils.setTextSizePx(this.titleView, (int) ((32f * ScreenUtils.getScreenHeight()) / 1024f));
        }
    }

    /**
     * Returns whether both storage permissions are already granted; if not and withRequest is
     * true, it also requests the storage group, but still returns false at once and the outcome
     * arrives later through callback.
     */
    protected boolean requestStoragePermission(boolean withRequest, PermissionUtils.SimpleCallback callback) {
        boolean hasPermission = PermissionUtils.isGranted("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        if (!hasPermission && withRequest) {
            PermissionUtils.permission("android.permission-group.STORAGE").callback(callback).request();
        }
        return hasPermission;
    }

    /**
     * Reads orientation from this activity's own Configuration, whereas adjustTitleSize asks
     * ScreenUtils.
     */
    protected final boolean isLandscape() {
        return AppUpdateHelper.isLandscape(AppUpdateHelper.getActivityConfiguration(this));
    }

    protected final boolean isPortrait() {
        return AppUpdateHelper.isPortrait(AppUpdateHelper.getActivityConfiguration(this));
    }

    protected void setTitleRes(int titleRes) {
        setTitleText(getString(titleRes));
    }

    protected void setTitleText(String titleText) {
        // A null title clears the text.
        if (titleText != null){
            this.titleView.setText(titleText);
        }else{
            this.titleView.setText(null);
        }
    }

    protected abstract int getLayoutId();

    protected abstract void initData();

    /**
     * Returning true skips inflation, title-bar binding, setupWidgets and initData; only the
     * status-bar tint and the inherited onCreate run.
     */
    protected boolean hasCustomContent(Bundle savedInstanceState) {
        return false;
    }

    @Override
    public final void onClick(View v) {
        if (v.getId() == R.id.imageViewBack) {
            onBackPressed();
        } else {
            onViewClicked(v);
        }
    }

    protected void onViewClicked(View v) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reached only when the activity handles configuration changes itself instead of being
        // recreated.
        adjustTitleSize();
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StatusBarUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.color_1a1c1b));
        }
        if (hasCustomContent(savedInstanceState)) {
            super.onCreate(savedInstanceState);
            return;
        }
        super.onCreate(savedInstanceState);
        // Inflated without a parent and kept in contentView for subclasses.
        contentView = getLayoutInflater().inflate(getLayoutId(), null);
        setContentView(contentView);
        // Views are bound before setupWidgets and initData so both can use the title bar.
        initViews();
        setupWidgets();
        initData();
    }

    protected abstract void setupWidgets();
}
