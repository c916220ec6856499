/*
 * Shows the signed-in user's avatar, name and signature, or a signed-out placeholder, and sends
 * taps on its rows to other screens. onCreate keeps the hosting activity as the context.
 * onViewCreated binds the views, then initViews draws the current user state, sets up the icons
 * and the shared click listener, registers the user observer and syncs the GIF switch. Later
 * login, logout and profile edits arrive through that observer and are redrawn by updateUserInfo
 * and loadHeadImage. The GIF playback flag lives in the GifSubjectImpl singleton and is stored
 * through NetworkUtils; the switch is checked when playback is off.
 */
package com.soltera.pomaquy.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.soltera.pomaquy.MyApplication;
import com.soltera.pomaquy.Observers.GifSubjectImpl;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.util.DraweeImageLoader;
import com.soltera.pomaquy.picture.PictureUtils;
import com.soltera.pomaquy.view.ViewUtils;
import com.soltera.pomaquy.activitys.LocalActivity;
import com.soltera.pomaquy.activitys.SettingActivity;
import com.soltera.pomaquy.activitys.SuggestActivity;
import com.soltera.pomaquy.control.ApiUrls;
import com.soltera.pomaquy.control.NetworkUtils;
import com.soltera.pomaquy.user.UserManager;
import com.soltera.pomaquy.user.activity.LoginActivity;
import com.soltera.pomaquy.user.activity.MyInformationActivity;
import com.soltera.pomaquy.user.member.UserInfo2;
import com.soltera.pomaquy.user.obserber.BaseUserObserControl;
import com.soltera.pomaquy.user.obserber.UserObserver;
import com.soltera.pomaquy.user.obserber.UserObserverIml;

public class MineFragment extends Fragment {

  /**
   * Bound in onViewCreated; the click listener and the user observer write to these, so both
   * assume the view has been created.
   */
  private TextView userNameView,
      signView;
  private SimpleDraweeView headImageView;
  private TextView unloginNameView;
  private SimpleDraweeView bgImageView;
  /**
   * Set in onCreate from getActivity() and used for every screen launch, resource lookup and
   * dialog in this fragment.
   */
  private Context activityContext;
  private SwitchCompat gifSwitch;
  private TextView gifStatusView;

  /**
   * One listener serves all six rows and dispatches on the view id. The favorites row and the
   * profile header need a login and open LoginActivity otherwise; the make, suggest and settings
   * rows open without any check.
   */
  View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.rl_fav:
          if (UserManager.isLoggedIn(activityContext)) {
            LocalActivity.start(activityContext, 1);
          } else {
            LoginActivity.start(getActivity());
          }
          break;
        case R.id.rl_make:
          LocalActivity.start(activityContext, 2);
          break;
        case R.id.rl_suggest:
          SuggestActivity.start(activityContext);
          break;
        case R.id.rl_setting:
          SettingActivity.start(activityContext);
          break;
        case R.id.rl_actionbar:
          if (UserManager.isLoggedIn(activityContext)) {
            MyInformationActivity.start(activityContext);
          } else {
            LoginActivity.start(getActivity());
          }
          break;
        case R.id.rl_pause_gif:
          // Turning playback on under these network conditions needs confirmation first
          if (ApiUrls.isNetworkAvailable(activityContext) && !ApiUrls.isWifiConnected(activityContext)) {
            // Confirmation is asked only when playback is currently off; turning it off goes ahead
            // at once. The return skips the toggle below, which the dialog's OK button performs
            // instead.
            if (!GifSubjectImpl.getInstance().isPlayGif()) {
              showGifConfirmDialog();
              return;
            }
          }
          // Flips the shared flag, stores it and sets the switch to the opposite value: with
          // playback off, play becomes true and the switch is unchecked.
          boolean play = !GifSubjectImpl.getInstance().isPlayGif();
          GifSubjectImpl.getInstance().setPlayGif(play);
          NetworkUtils.setPlayGif(activityContext, play);
          gifSwitch.setChecked(!play);

          break;
      }
    }
  };

  /**
   * Receives login-state events once initViews registers it with UserObserverIml; onDestroy
   * removes it.
   */
  UserObserver userObserver = new BaseUserObserControl() {
    @Override
    public void loginSuccess(UserInfo2 userInfo) {
      updateUserInfo(userInfo);
    }

    @Override
    public void motifyHeadImage(String url) {
      // A head image change comes only for a signed-in user, so the signed-in placeholder face is
      // used.
      loadHeadImage(url, true);
    }

    @Override
    public void motifyName(String userName) {
      // An empty name is ignored and the previous text stays.
      if (!TextUtils.isEmpty(userName)) {
        userNameView.setText(userName);
      }
    }

    @Override
    public void motifySignature(String sign) {
      // Uses the same fallback as updateUserInfo: an empty signature shows the default text in the
      // dimmer color.
      if (TextUtils.isEmpty(sign)) {
        signView.setText(activityContext.getString(R.string.msg_default_sign));
        signView.setTextColor(Color.parseColor("#8588a0"));
      } else {
        signView.setText(sign);
        signView.setTextColor(Color.parseColor("#d0d1fa"));
      }
    }

    @Override
    public void logout() {
      // Logout and re-login both draw the signed-out state by passing null.
      updateUserInfo(null);
    }

    @Override
    public void reLogin() {
      updateUserInfo(null);
    }
  };

  public static Fragment newInstance() {
    return new MineFragment();
  }

  /**
   * Draws the stored user state before wiring listeners, so the header is correct before any
   * callback can arrive.
   */
  private void initViews(View view) {

    UserInfo2 userInfo = UserManager.getUserInfo(activityContext);
    updateUserInfo(userInfo);

    // A 24sp size converted to pixels, used for both width and height of each row icon.
    int iconSize = CommonUtils.spToPx(activityContext, 24);

    PictureUtils.showPictureWithStyle(activityContext, ViewUtils.findImageView(view, R.id.img_to_right), R.raw.ic_forward_right_24px, Color.BLACK,
        Color.parseColor("#707598"), iconSize, iconSize);
    PictureUtils.showPictureWithStyle(activityContext, ViewUtils.findImageView(view, R.id.img_fav), R.raw.ic_favorite_24px, Color.BLACK,
        Color.parseColor("#ff80ab"), iconSize, iconSize);
    PictureUtils.showPictureWithStyle(activityContext, ViewUtils.findImageView(view, R.id.img_make), R.raw.ic_videocam_footmenu_24px, Color.BLACK,
        Color.parseColor("#b39ddb"), iconSize, iconSize);
    PictureUtils.showPictureWithStyle(activityContext, ViewUtils.findImageView(view, R.id.img_suggest), R.raw.ic_feedback_24px, Color.BLACK,
        Color.parseColor("#4dd0e1"), iconSize, iconSize);
    PictureUtils.showPictureWithStyle(activityContext, ViewUtils.findImageView(view, R.id.img_setting), R.raw.ic_settings_24px, Color.BLACK,
        Color.parseColor("#82b1ff"), iconSize, iconSize);
    ViewUtils.setViewIcon(view, R.id.img_pause_gif, R.raw.ic_stop_24px, Color.parseColor("#ffb74d"), iconSize);

    view.findViewById(R.id.rl_fav).setOnClickListener(clickListener);
    view.findViewById(R.id.rl_make).setOnClickListener(clickListener);
    view.findViewById(R.id.rl_suggest).setOnClickListener(clickListener);
    view.findViewById(R.id.rl_setting).setOnClickListener(clickListener);
    view.findViewById(R.id.rl_pause_gif).setOnClickListener(clickListener);
    view.findViewById(R.id.rl_actionbar).setOnClickListener(clickListener);
    // Registered only after all views are bound, because the callbacks write to them.
    UserObserverIml.getInstance().registerObserver(userObserver);
    DraweeImageLoader.loadResImage(bgImageView, activityContext, R.mipmap.bg_grain);
    // Checked means paused, so the switch shows the inverse of the shared play flag.
    gifSwitch.setChecked(!GifSubjectImpl.getInstance().isPlayGif());
  }

  /**
   * A null user or an empty uid counts as signed out: a fixed label is shown, name and signature
   * are hidden, and the signed-out face is loaded from an empty uri. Otherwise the nickname and
   * signature, or the default signature, are shown.
   */
  private void updateUserInfo(UserInfo2 userInfo) {
    if (userInfo == null || TextUtils.isEmpty(userInfo.uid)) {
      unloginNameView.setText("未登录");
      unloginNameView.setVisibility(View.VISIBLE);
      userNameView.setVisibility(View.GONE);
      signView.setVisibility(View.GONE);
      loadHeadImage("", false);
    } else {
      signView.setVisibility(View.VISIBLE);
      loadHeadImage(userInfo.avatar, true);
      userNameView.setText(userInfo.nickname);
      if (TextUtils.isEmpty(userInfo.description)) {
        signView.setText(activityContext.getString(R.string.msg_default_sign));
        signView.setTextColor(Color.parseColor("#8588a0"));
      } else {
        signView.setText(userInfo.description);
        signView.setTextColor(Color.parseColor("#d0d1fa"));
      }
      unloginNameView.setVisibility(View.GONE);
      userNameView.setVisibility(View.VISIBLE);
      signView.setVisibility(View.VISIBLE);
    }
  }

  private void loadHeadImage(String imageUri, boolean isLogin) {
    GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(activityContext.getResources()).build();
    hierarchy.setPlaceholderImage(activityContext.getResources().getDrawable(isLogin ?
        R.mipmap.ic_face_default_mine : R.mipmap.ic_face_unlogin_mine));
    hierarchy.setRoundingParams(RoundingParams.asCircle());
    headImageView.setHierarchy(hierarchy);

    // Without an image uri the default face resource is loaded instead
    ImageRequest request = ImageRequestBuilder.newBuilderWithSource(TextUtils.isEmpty
        (imageUri) ? Uri.parse("res://" + activityContext.getPackageName() + "/" +
        (isLogin ? R.mipmap.ic_face_default_mine : R.mipmap.ic_face_unlogin_mine))
        : Uri.parse(imageUri)).build();
    AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(headImageView.getController()).build();
    headImageView.setController(controller);
  }

  /**
   * Cancel does nothing. OK toggles playback exactly as the click path does and also turns on auto
   * play for the whole application.
   */
  public void showGifConfirmDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
    builder.setTitle(R.string.msg_confim_play_gif);
    builder.setNegativeButton(R.string.msg_cancel, null);
    builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        boolean play = !GifSubjectImpl.getInstance().isPlayGif();
        GifSubjectImpl.getInstance().setPlayGif(play);
        NetworkUtils.setPlayGif(activityContext, play);
        gifSwitch.setChecked(!play);
        MyApplication.getInstance().setAutoPlay(true);
      }
    });
    builder.show();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // getActivity() is non-null here because onCreate runs after the fragment is attached.
    activityContext = getActivity();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view itself.
    return inflater.inflate(R.layout.fragment_mine, container, false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Mirrors the registration in initViews so the singleton no longer holds this fragment.
    UserObserverIml.getInstance().removeObserver(userObserver);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    userNameView = (TextView) view.findViewById(R.id.tv_user_name);
    headImageView = (SimpleDraweeView) view.findViewById(R.id.img_head);
    signView = (TextView) view.findViewById(R.id.tv_sign_name);
    unloginNameView = (TextView) view.findViewById(R.id.tv_user_name_in_unlogin);
    bgImageView = (SimpleDraweeView) view.findViewById(R.id.img_bg);
    gifSwitch = (SwitchCompat) view.findViewById(R.id.switch_gif);
    gifStatusView = (TextView) view.findViewById(R.id.tv_gif_status);
    // Must run after all the fields above are bound, since updateUserInfo and the switch setup use
    // them.
    initViews(view);
  }
}
