/*
 * Bottom-anchored dialog that shares either an image or text to WeChat, QQ friends, QZone, Sina
 * Weibo or the system chooser. The constructor inflates the layout, sizes the window, finds the
 * five target layouts and wires their icons and click listeners. onClick starts the chosen path
 * and dismisses the dialog at once, and the QQ, WeChat and system paths then run on TaskExecutor,
 * posting toasts or dismissal back through mainHandler. For image shares a remote imagePath is
 * first downloaded with CommonUtils.downloadToCache, and a per-target CacheDao counter for
 * recordId is incremented. handleActivityResult relays activity results to the Weibo SSO handler
 * and the QQ SDK.
 */
package com.soltera.pomaquy.control;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.soltera.pomaquy.MyApplication;
import com.soltera.pomaquy.R;
import com.soltera.pomaquy.cache.CacheDao;
import com.soltera.pomaquy.picture.PictureUtils;
import com.soltera.pomaquy.util.CommonUtils;
import com.soltera.pomaquy.util.TaskExecutor;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.AccessTokenKeeper;
import com.sina.weibo.sdk.openapi.StatusesAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXEmojiObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives Weibo share responses through onResponse.
 */
public class ShareDialog extends Dialog implements View.OnClickListener,IWeiboHandler.Response{

    /** wechat share layout. **/
    private RelativeLayout wechatLayout;
    /** qq share layout. **/
    private RelativeLayout qqLayout;
    /** qzone share layout. **/
    private RelativeLayout qzoneLayout;
    /** sina share layout. **/
    private RelativeLayout sinaLayout;
    /** more share layout. **/
    private RelativeLayout moreLayout;

    private String content;

    /**
     * Title used for QQ and Weibo text shares, the Weibo image upload text and the system chooser
     * subject.
     */
    private String title;
    /**
     * Local file path when isLocalImage is true; otherwise a remote location that each image path
     * downloads to the cache before sharing.
     */
    private String imagePath;
    /**
     * Body text for QQ, Weibo and system text shares; the WeChat text share uses fixed strings
     * instead.
     */
    @Deprecated
    private String shareText;

    /**
     * Base link for QQ text shares, suffixed with a fragment that names the target.
     */
    @Deprecated
    private String shareUrl;

    /** Weibo Api. **/
    private IWeiboShareAPI weiboApi;

    /**
     * Created on each Weibo tap and stays null until the first one, which handleActivityResult
     * checks for.
     */
    private SsoHandler ssoHandler;

    /**
     * Created once in the constructor, so handleActivityResult always finds it set.
     */
    private Tencent tencentApi;

    /**
     * When false, image shares download imagePath first and bump the recordId counter; local
     * images skip both steps.
     */
    private boolean isLocalImage;

    /** tokens information. **/
    private Oauth2AccessToken weiboToken;

    /**
     * Key passed to CacheDao.incrementCounter for remote image shares.
     */
    private int recordId;

    private boolean qqFlag;

    /**
     * When true, QqShareListener.onComplete skips parsing the response.
     */
    private boolean qqDisabled;

    /**
     * Icon width and height: 24dp converted to pixels for this context.
     */
    private int iconSize;

    /**
     * Chooses the text branch over the image branch in every share path.
     */
    private boolean isTextShare;

    /**
     * One listener shared by every QQ share and by handleActivityResult.
     */
    private QqShareListener qqListener;

    public ShareDialog(Context context, String imagePath, String content, int recordId, String title) {
        super(context, R.style.Share_Dialog_Style);
        // Window features have to be requested before setContentView adds content, or Android
        // throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_share_layout);
        // Runs after setContentView so the layout params apply to the inflated window.
        configureWindow();
        this.recordId = recordId;

        this.content = content;
        this.imagePath = imagePath;
        this.title = title;

        // A touch outside the dialog closes it without sharing.
        setCanceledOnTouchOutside(true);
        initViews();
        iconSize = CommonUtils.dpToPx(context, 24f);
        // Needs the layouts found by initViews, since it attaches click listeners and backgrounds
        // to them, and the icon size above.
        setupIcons();

        tencentApi = Tencent.createInstance("YOUR_QQ_APP_ID",getContext());
        qqListener = new QqShareListener();
    }


    /**
     * Resolves a color resource to an ARGB int, using the dialog context for themed lookup.
     */
    private int getThemeColor(int resId) {
        return ContextCompat.getColor(getContext(), resId);
    }

    /**
     * initViews.
     */
    private void initViews() {
        // The ids here must match dialog_share_layout, and onClick switches on the same ids.
        wechatLayout = (RelativeLayout) findViewById(R.id.rl_share_wexin);
        qqLayout = (RelativeLayout) findViewById(R.id.rl_share_qq);
        qzoneLayout = (RelativeLayout) findViewById(R.id.rl_share_qzone);
        sinaLayout = (RelativeLayout) findViewById(R.id.rl_share_sina);
        moreLayout = (RelativeLayout) findViewById(R.id.rl_share_more);

    }

    private ImageView findImageView(int resid){
        return (ImageView) findViewById(resid);
    }

    private void setupIcons() {
        // Each icon comes from a raw resource, drawn by PictureUtils with Color.BLACK and a
        // per-target color at iconSize square; the last one uses a fixed gray.
        PictureUtils.showPictureWithStyle(getContext(),
                findImageView(R.id.img_share_wexin),
                R.raw.ic_wechat_24px,
                Color.BLACK,
                getThemeColor(R.color.color_weichat),iconSize,iconSize);

        PictureUtils.showPictureWithStyle(getContext(),
                findImageView(R.id.img_share_QQ),
                R.raw.ic_qq_profile_24px,
                Color.BLACK,
                getThemeColor(R.color.color_qq),iconSize,iconSize);

        PictureUtils.showPictureWithStyle(getContext(),
                findImageView(R.id.img_share_qzone),
                R.raw.ic_qzone_24px,
                Color.BLACK,
                getThemeColor(R.color.color_qq_zone),iconSize,iconSize);

        PictureUtils.showPictureWithStyle(getContext(),
                findImageView(R.id.img_share_sina),
                R.raw.ic_sina_24px,
                Color.BLACK,
                getThemeColor(R.color.color_sina),iconSize,iconSize);

        PictureUtils.showPictureWithStyle(getContext(),
                findImageView(R.id.img_share_more),
                R.raw.ic_more_24px,
                Color.BLACK,
                Color.parseColor("#818181"),iconSize,iconSize);

        // All five layouts send their taps to this dialog's onClick.
        wechatLayout.setOnClickListener(this);
        sinaLayout.setOnClickListener(this);
        qzoneLayout.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
        moreLayout.setOnClickListener(this);

        wechatLayout.setBackgroundResource(R.drawable.bg_share_view);
        sinaLayout.setBackgroundResource(R.drawable.bg_share_view);
        qzoneLayout.setBackgroundResource(R.drawable.bg_share_view);
        qqLayout.setBackgroundResource(R.drawable.bg_share_view);
        moreLayout.setBackgroundResource(R.drawable.bg_share_view);
    }

    /** share to sina weibo **/
    private void shareToWeibo(){
        // Auth settings with the app key, redirect URL and requested scopes are rebuilt on every
        // Weibo tap.
        AuthInfo authInfo = new AuthInfo(getContext(), "YOUR_WEIBO_APP_KEY", "http://sharehost.example/",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        // Uses the application-wide Weibo API object rather than a per-dialog one.
        weiboApi = MyApplication.getInstance().getWeiboApi();
        ssoHandler = new SsoHandler(getOwnerActivity(), authInfo);
        // If the client is missing, only a toast is shown. Otherwise the app is registered and SSO
        // authorization starts; WeiboAuthCallback.onComplete continues to postWeiboImage once a
        // valid token arrives.
        if(!weiboApi.isWeiboAppInstalled()){
            Toast.makeText(getContext(), R.string.msg_un_install_sina, Toast.LENGTH_SHORT).show();
        }else {
            weiboApi.registerApp();
            ssoHandler.authorize(new WeiboAuthCallback());
        }
    }

    /** target is 3 for qzone, 2 for qq friends **/
    private void shareToQq(final int target){
        // SSO support is used as the test for whether the QQ client can handle the share.
        if(!tencentApi.isSupportSSOLogin(getOwnerActivity())){
            Toast.makeText(getContext(), R.string.msg_un_install_qq, Toast.LENGTH_SHORT).show();
        }else {
            // Runs off the calling thread because the image branch may download the file first.
            TaskExecutor.getInstance().submit(new Runnable() {
                @Override
                public void run() {
                    // Text share uses req_type 1. For target 3 (QZone), cflag 1 is added and the
                    // link ends in "#qqspace"; otherwise it ends in "#qqfriends".
                    if (isTextShare) {
                        Bundle params = new Bundle();
                        params.putInt("req_type", 1);
                        String fragment = null;
                        if (target == 3) {
                            params.putInt("cflag", 1);
                            fragment = "#qqspace";
                        } else {
                            fragment =  "#qqfriends";
                        }
                        params.putString("title", title);
                        params.putString("summary", shareText);
                        params.putString("targetUrl", shareUrl + fragment);
                        tencentApi.shareToQQ(getOwnerActivity(), params, qqListener);
                    }else {
                        String internalPath = null;
                        if (isLocalImage) {
                            internalPath = imagePath;
                        } else {
                            internalPath = CommonUtils.downloadToCache(imagePath);
                        }
                        File fileImage = new File(internalPath);
                        // If the file is missing after download, nothing is sent and no message is
                        // shown.
                        if (fileImage.exists()) {
                            if (!isLocalImage) {
                                // The counter subtype is 2 for QZone and 1 for QQ friends.
                                int subType = (target == 3) ? 2 : 1;
                                CacheDao.getInstance(getContext()).incrementCounter(recordId, subType);
                            }

                            final Bundle params = new Bundle();
                            // req_type 5 sends a local image file; cflag 1 again routes it to
                            // QZone.
                            params.putInt("req_type", 5);
                            if (target == 3) {
                                params.putInt("cflag", 1);
                            }
                            params.putString("imageLocalUrl", internalPath);
                            params.putString("appName", "炫表情");
                            tencentApi.shareToQQ(getOwnerActivity(), params, qqListener);
                        }
                    }
                }
            });
        }
    }

    /**
     * Reached only from WeiboAuthCallback after a valid token. If the client is installed but
     * lacks API support, nothing happens.
     */
    private void postWeiboImage(){
        if(weiboApi.isWeiboAppInstalled()){
            if(weiboApi.isWeiboAppSupportAPI()){
                TaskExecutor.getInstance().submit(weiboShareTask);
            }
        }else{
            Toast.makeText(getContext(),"没有安装新浪微博客户端",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Background task for the Weibo share. Text goes out as a share request with a timestamp
     * transaction id; images are uploaded through StatusesAPI, and remote ones bump counter
     * subtype 5 first.
     */
    Runnable weiboShareTask =  new Runnable() {
        @Override
        public void run() {
            if(isTextShare){
                WeiboMessage weiboMessage = new WeiboMessage();
                TextObject textObject = new TextObject();
                textObject.title = title;
                textObject.text = shareText;
                weiboMessage.mediaObject = textObject;

                SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
                request.transaction = String.valueOf(System.currentTimeMillis());
                request.message = weiboMessage;
                weiboApi.sendRequest(getOwnerActivity(), request);
            }else{
                String internalPath;
                if (isLocalImage) {
                    internalPath = imagePath;
                } else {
                    internalPath = CommonUtils.downloadToCache(imagePath);
                }

                File fileImage = new File(internalPath);
                if (fileImage.exists()) {
                    if (!isLocalImage) {
                        CacheDao.getInstance(getContext()).incrementCounter(recordId, 5);
                    }

                    // Reads the token that WeiboAuthCallback saved just before calling
                    // postWeiboImage, so that save has to happen first.
                    StatusesAPI api = new StatusesAPI(getContext(), "YOUR_WEIBO_APP_KEY", AccessTokenKeeper.readAccessToken(getContext()));
                    api.upload(title, internalPath, new RequestListener() {
                        @Override
                        public void onComplete(String response) {
                            Logger.debug("share", "tree comple:" + response + " " + Thread.currentThread());
                            Toast.makeText(getContext(), "分享成功", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onWeiboException(WeiboException e) {
                            e.printStackTrace();
                            // The failure toast is posted to mainHandler so it shows on the
                            // handler's thread.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getContext(), "分享失败", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
            }
            // Dismissal is posted in both branches, even when the image file was missing.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }
    };
    /**
     * The no-argument Handler binds to the looper of the thread that builds the dialog, and every
     * toast and dismiss posted through it runs there.
     */
    Handler mainHandler = new Handler(){};
    /**
     * Handles the SSO result: a valid token is saved with AccessTokenKeeper and the share
     * continues; an invalid one is only printed.
     */
    class WeiboAuthCallback implements WeiboAuthListener{

        @Override
        public void onComplete(Bundle bundle) {
            weiboToken = Oauth2AccessToken.parseAccessToken(bundle);
            if (weiboToken.isSessionValid()) {
                AccessTokenKeeper.writeAccessToken(getContext(), weiboToken);
                postWeiboImage();
            } else {
                System.out.println("认证失败");
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            e.printStackTrace();
        }

        @Override
        public void onCancel() {

        }
    }
    /**
     * scene is passed to the WeChat request as is; onClick only ever passes 0.
     */
    private void shareToWeChat(final int scene){
        // If the WeChat client is missing, only a toast is shown and nothing is queued.
        if(!MyApplication.getInstance().getWxApi().isWXAppInstalled()){
            Toast.makeText(getContext(), R.string.msg_un_install_wechat, Toast.LENGTH_SHORT).show();
        }else{
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // The text branch ignores title and shareText and sends a fixed web page with
                    // fixed title, description and a thumbnail cropped from R.mipmap.ic_forshare.
                    if(isTextShare){
                        WXWebpageObject webpageObject = new WXWebpageObject();
                        webpageObject.webpageUrl = "http://www.sharehost.example/app/";
                        WXMediaMessage msg = new WXMediaMessage(webpageObject);
                        msg.setThumbImage(CommonUtils.centerCropThumbnail(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_forshare)));
                        msg.description = "专业斗图神器，瞬间升级为斗图达人，使你在群聊中装逼如风，舌战群孺立于不败之地！";
                        msg.title = "微信必备传说级橙装APP【炫表情】";
                        msg.setThumbImage(CommonUtils.centerCropThumbnail(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_forshare)));

                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        // The current time in milliseconds serves as the request's transaction id.
                        req.transaction = String.valueOf(System.currentTimeMillis());
                        req.message = msg;
                        req.scene = scene;
                        MyApplication.getInstance().getWxApi().sendReq(req);
                    }else {
                        String internalPath;
                        if (isLocalImage) {
                            internalPath = imagePath;
                        } else {
                            internalPath = CommonUtils.downloadToCache(imagePath);
                        }

                        File fileImage = new File(internalPath);
                        if (fileImage.exists()) {

                            if (!isLocalImage) {
                                // The counter subtype is 3 for scene 0 and 4 for any other scene.
                                int subType = (scene == 0) ? 3 : 4;
                                CacheDao.getInstance(getContext()).incrementCounter(recordId, subType);
                            }
                            try {
                                // The file is sent as an emoji object. A local image's thumbnail
                                // is decoded straight from imagePath; a downloaded one is decoded
                                // from the cached file and center-cropped.
                                WXEmojiObject emojiObject = new WXEmojiObject(internalPath);
                                WXMediaMessage message = new WXMediaMessage(emojiObject);
                                message.title = "表情";
                                message.description = "炫表情";
                                message.setThumbImage(isLocalImage ? ShareThumbnail.decode(imagePath) : CommonUtils.centerCropThumbnail(ShareThumbnail.decode(fileImage.getAbsolutePath())));

                                SendMessageToWX.Req req = new SendMessageToWX.Req();
                                req.message = message;
                                req.scene = scene;
                                MyApplication.getInstance().getWxApi().sendReq(req);
                            } catch (Exception e) {
                                e.printStackTrace();
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getContext(), "分享失败", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } else {

                            // A missing file after download also shows the failure toast.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getContext(), "分享失败", Toast.LENGTH_SHORT).show();
                                }
                            });

                        }
                    }
                }
            });
        }
    }

    private void shareToSystem(){
        TaskExecutor.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                if(isTextShare){
                    Intent textIntent = new Intent(Intent.ACTION_SEND);
                    textIntent.setType("text/plain");
                    textIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    textIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    try {
                        getContext().startActivity(
                                Intent.createChooser(textIntent, getContext().getString(R.string.more_share))
                        );
                    } catch (Exception e) {
                        Toast.makeText( getContext(),
                                getContext().getString(R.string.more_share_soft),
                                Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);

                    String internalPath;
                    if (isLocalImage) {
                        internalPath = imagePath;
                    } else {
                        internalPath = CommonUtils.downloadToCache(imagePath);
                    }
                    final File fileImage = new File(internalPath);
                    if (fileImage.exists()) {

                        if (!isLocalImage) {
                            CacheDao.getInstance(getContext()).incrementCounter(recordId, 6);
                        }

                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileImage));
                        shareIntent.setType("image/*");
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            getContext().startActivity(
                                    Intent.createChooser(shareIntent, getContext().getString(R.string.more_share)));
                        } catch (Exception e) {
                            e.printStackTrace();
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getContext(), R.string.share_faild, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), R.string.share_faild, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        });

    }


    /**
     * Anchors the dialog to the bottom edge at full screen width, with the install_dialog_anim
     * enter and exit animations.
     */
    private void configureWindow() {
        Window window = this.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.install_dialog_anim);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
    }


    /**
     * Gives activity results first to the Weibo SSO handler, when one exists, and then to the QQ
     * SDK together with qqListener.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data){
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }

        if (tencentApi != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
        }
    }

    /**
     * Both setters only store values; the share tasks read the fields when they run.
     */
    public void setLocalImage(boolean isLocalImage) {
        this.isLocalImage = isLocalImage;
    }

    /**
     * Stores the text-share switch and the text and link used by the QQ, Weibo and system text
     * branches.
     */
    public void setShareContent(boolean isTextShare, String shareText, String shareUrl){
        this.isTextShare = isTextShare;
        this.shareText = shareText;
        this.shareUrl = shareUrl;
    }

    /**
     * Each tap starts one share and dismisses right away. The background work that follows still
     * uses getContext and getOwnerActivity after the dialog is gone.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_share_wexin:
                shareToWeChat(0);
                dismiss();
                break;
            case R.id.rl_share_sina:
                shareToWeibo();
                dismiss();
                break;
            case R.id.rl_share_qzone:
                shareToQq(3);
                dismiss();
                break;
            case R.id.rl_share_qq:
                shareToQq(2);
                dismiss();
                break;
            case R.id.rl_share_more:
                shareToSystem();
                dismiss();
                break;


        }
    }

    /**
     * onComplete parses a non-empty response as JSON and checks for a ret of 0, printing any
     * JSONException; onError shows a failure toast.
     */
    private class QqShareListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            try {
                String responseStr = response.toString();
                if (!TextUtils.isEmpty(responseStr) && !qqDisabled) {
                    JSONObject json = new JSONObject(responseStr);
                    if (!json.isNull("ret") && json.getInt("ret") == 0) {

                        if(qqFlag){
                        }else {

                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(UiError uiError) {
            Toast.makeText( getContext(),
                    "分享失败",
                    Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Weibo share response: codes 0, 1 and 2 each show their own toast, the last with errMsg
     * appended, and other codes are only logged.
     */
    @Override
    public void onResponse(BaseResponse baseResponse) {
        Logger.debug("TAG", "tree this is :" + baseResponse.errMsg);

        switch (baseResponse.errCode) {
            case 0:
                Toast.makeText(getContext(), "成功", Toast.LENGTH_LONG).show();
                break;
            case 1:
                Toast.makeText(getContext(), "取消", Toast.LENGTH_LONG).show();
                break;
            case 2:
                Toast.makeText(getContext(), "失败" + baseResponse.errMsg,
                        Toast.LENGTH_LONG).show();
                break;
        }
    }
}
