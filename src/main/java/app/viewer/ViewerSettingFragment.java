/*
 * Settings panel for the comic viewer: brightness with an automatic option, a spread (two-page)
 * checkbox, and a tap-area width. Values are read from ViewerSettings when the view is built.
 * Brightness changes reach the host ComicViewerActivity at once; tap-area changes are stored at
 * once and previewed by two edge shadows that OverlayTimer hides again. Checkboxes and brightness
 * are written in onPause, and a changed spread setting on a large screen makes the host restart.
 * Tapping the overlay or the close button leaves through the host's back handling.
 */
package app.viewer;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.host.ComicViewerActivity;
import app.settings.ViewerSettings;
import app.res.IdRes;
import app.ids.LayoutIds;
import util.ResourceUtil;
import core.StringIds;
import jp.co.obraria.android.comicviewer.view.ComicView;
import common.PageUtil;
import common.TimerTaskBase;

/**
 * 設定画面
 */
public class ViewerSettingFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

  SeekBar scaleSeek;
  CheckBox autoScaleCheck;
  CheckBox doublePageCheck;
  View tapAreaView;
  SeekBar tapAreaSeek;
  TextView scaleLabel;
  View closeButton;
  FrameLayout overlayFrame;
  ViewerSettings settings;
  OverlayTimer overlayTimer;
  /**
   * Edge shadows previewing the tap area, each scaled from its own screen edge.
   */
  ImageView leftShadow, rightShadow;
  /**
   * Cached screen width in pixels; 0 means not yet measured.
   */
  int screenWidth = 0;

  private View rootView;

  /**
   * 影を隠すためのタイマー
   */
  class OverlayTimer extends TimerTaskBase {
    @Override
    public void run() {
      // Hides both shadows; the value is ignored when hiding.
      updateShadows(false, 0);
    }
  }

  /**
   * オーバーレイタイマーのキャンセル
   */
  private void cancelOverlayTimer() {
    overlayTimer.cancel();
  }

  /**
   * スケールの有効/無効
   *
   * @param enabled true, false : スケールの有効/無効
   */
  private void setScaleEnabled(boolean enabled) {
    scaleSeek.setEnabled(enabled);
  }

  /**
   * オーバーレイタイマーの開始
   */
  private void startOverlayTimer() {
    overlayTimer.start();
  }

  /**
   * コンフィグ保存
   */
  private void saveSettings() {
    // The stored value is read before writing so a change can be detected below.
    boolean spread = settings.isSpread();
    // 先に設定値を取り出しておく
    boolean newSpread = doublePageCheck.isChecked();
    settings.setSpread(newSpread);
    settings.setBrightnessWith(autoScaleCheck.isChecked());
    // Brightness is stored even when automatic brightness is on.
    settings.setBrightness(scaleSeek.getProgress());

    ComicViewerActivity activity = (ComicViewerActivity) getActivity();

    // Only large screens use spread mode, so only there does a changed spread setting need the
    // viewer rebuilt.
    if (newSpread != spread && PageUtil.isLargeScreen(activity)) {
      activity.restartActivity();
    }
  }

  /**
   * 影の幅を更新
   */
  private void updateShadowWidth() {
    // Measured once and reused afterwards.
    if (screenWidth == 0) {
      DisplayMetrics metrics = new DisplayMetrics();
      ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
      screenWidth = metrics.widthPixels;
    }
    android.view.ViewGroup.LayoutParams lp = leftShadow.getLayoutParams();
    // Both shadows span the full width and are scaled horizontally from opposite edges: left
    // pivots at 0, right at screenWidth.
    lp.width = screenWidth;
    lp = rightShadow.getLayoutParams();
    lp.width = screenWidth;
    leftShadow.setPivotX(0);
    rightShadow.setPivotX(screenWidth);
  }

  /**
   * 影の更新
   *
   * @param visible 表示フラグ
   * @param value   描画値
   */
  private void updateShadows(boolean visible, int value) {
    if (!visible) {
      leftShadow.setVisibility(View.INVISIBLE);
      rightShadow.setVisibility(View.INVISIBLE);
    } else {
      leftShadow.setVisibility(View.VISIBLE);
      rightShadow.setVisibility(View.VISIBLE);
      // Progress is a percent of the width: 25 gives 0.25, the maximum 49 gives 0.49. Only this
      // visible path passes the rate to ComicView; the setup call in onCreateView passes false and
      // leaves it unchanged.
      float scale = value / 100.0f;
      leftShadow.setScaleX(scale);
      rightShadow.setScaleX(scale);
      ComicView.setTapAreaRate(scale);
    }
  }

  @Override
  public void onPause() {
    // All pending settings are saved whenever the panel leaves the foreground.
    saveSettings();
    cancelOverlayTimer();
    super.onPause();
  }

  /**
   * タップ範囲をリセット
   */
  void resetTapArea() {
    // Default width of 25, shown at once and hidden again by the timer.
    settings.setTapArea(25);
    updateShadows(true, 25);
    tapAreaSeek.setProgress(25);
    startOverlayTimer();
  }

  /**
   * ビューア設定画面クローズ
   */
  void closeSettings() {
    // Leaves through the host's back handling.
    getActivity().onBackPressed();
  }

  /**
   * スケールラベル更新
   *
   * @param value 値
   */
  void updateScaleLabel(int value) {
    // Also sends the value to the host, so the screen brightness follows the label.
    scaleLabel.setText(getString(StringIds.scaleFormat, value));
    // アクティビティに値を反映
    ((ComicViewerActivity) getActivity()).setBrightness(value);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A layout named fragment_viewer_setting wins when found; 0 means none, so the built-in id is
    // used.
    int layoutId = ResourceUtil.getIdentifier(getActivity(), "layout", "fragment_viewer_setting");
    if (layoutId == 0) layoutId = LayoutIds.viewerSetting;
    rootView = inflater.inflate(layoutId, container, false);

    settings = new ViewerSettings(getActivity());

    // Views
    autoScaleCheck = (CheckBox) rootView.findViewById(IdRes.autoScaleCheck);
    scaleSeek = (SeekBar) rootView.findViewById(IdRes.scaleSeek);
    doublePageCheck = (CheckBox) rootView.findViewById(IdRes.doublePageCheck);
    tapAreaSeek = (SeekBar) rootView.findViewById(IdRes.tapAreaSeek);
    tapAreaView = rootView.findViewById(IdRes.tapArea);
    overlayFrame = (FrameLayout) rootView.findViewById(IdRes.overlayFrame);
    scaleLabel = (TextView) rootView.findViewById(IdRes.scaleLabel);
    leftShadow = (ImageView) rootView.findViewById(IdRes.leftShadow);
    rightShadow = (ImageView) rootView.findViewById(IdRes.rightShadow);
    closeButton = rootView.findViewById(IdRes.close);

    // set listener
    overlayFrame.setOnClickListener(this);
    scaleSeek.setOnSeekBarChangeListener(this);
    autoScaleCheck.setOnCheckedChangeListener(this);
    tapAreaView.setOnClickListener(this);
    tapAreaSeek.setOnSeekBarChangeListener(this);
    closeButton.setOnClickListener(this);

    // set current config value
    doublePageCheck.setChecked(settings.isSpread());
    autoScaleCheck.setChecked(settings.isBrightnessWith());
    int progress = settings.getBrightness();
    scaleSeek.setMax(100);
    scaleSeek.setProgress(progress);
    // Also pushes the stored brightness to the host during setup.
    updateScaleLabel(progress);
    // The slider is disabled while automatic brightness is on.
    setScaleEnabled(!settings.isBrightnessWith());

    updateShadowWidth();
    // Range 0..49 keeps each shadow under half the screen.
    tapAreaSeek.setMax(49);
    progress = settings.getTapArea();
    tapAreaSeek.setProgress(progress);
    updateShadows(false, progress);

    // start overlay timer
    overlayTimer = new OverlayTimer();
    // The timer exists only from here on; setProgress calls above arrive with fromUser false and
    // return before touching it.
    overlayTimer.schedule(3000);
    return rootView;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // 自動明るさ
    if (buttonView == autoScaleCheck) {
      settings.setBrightnessWith(isChecked);
      setScaleEnabled(!isChecked);
      // Re-sends the slider value to the host so brightness follows the toggle.
      updateScaleLabel(scaleSeek.getProgress());
    }
  }

  @Override
  public void onClick(View view) {
    // オーバーレイをタップ時に閉じる
    if (view.getId() == IdRes.overlayFrame) {
      closeSettings();
    }
    // タップ範囲をタップ時にリセット
    else if (view.getId() == IdRes.tapArea) {
      resetTapArea();
    } else if (view.getId() == IdRes.close) {
      closeSettings();
    }
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Skips programmatic changes, such as the setProgress calls during setup and in resetTapArea.
    if (!fromUser) return;
    // 明るさ調整
    if (seekBar == scaleSeek) {
      // 値更新
      updateScaleLabel(progress);
    }
    // タップエリア設定
    else {
      // Any seek bar other than scaleSeek is treated as the tap-area one.
      settings.setTapArea(progress);
      updateShadows(true, progress);
      startOverlayTimer();
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    // Shadows stay visible while the user drags.
    cancelOverlayTimer();
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    // Release restarts the timer that hides the shadows.
    startOverlayTimer();
  }

  @Override
  public void onDestroy() {
    settings.clear();
    super.onDestroy();
  }
}
